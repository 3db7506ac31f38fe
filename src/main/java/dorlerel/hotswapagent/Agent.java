/*
 * Registers, when the JVM starts this as an agent through premain, a class file transformer that
 * passes the class being redefined to every registered listener and returns null, so the class
 * bytes stay unchanged. Listeners live in a static copy-on-write list, so addHotSwapListener can
 * run while a transform iterates over a snapshot of the list.
 */
package dorlerel.hotswapagent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings({"unchecked", "rawtypes"})
public class Agent {
	
	private static List<HotSwapListener> listeners = new CopyOnWriteArrayList<HotSwapListener>();
	
	public static void premain(String agentArgs, final Instrumentation instrumentation) {
		
		instrumentation.addTransformer(new ClassFileTransformer() {
			@Override
			public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
				for (Iterator<HotSwapListener> it = listeners.iterator(); it.hasNext(); ) {
					HotSwapListener listener = it.next();
					// The Instrumentation API passes null as classBeingRedefined for a class's
					// first load, so listeners also receive null then.
					listener.classChanged(classBeingRedefined);
				}
				return null;
			}
		});
	}
	
	public static void addHotSwapListener(HotSwapListener listener) {
		listeners.add(listener);
	}

}

/*
 * Callback that receives each class passed on by the transformer.
 */
package dorlerel.hotswapagent;

@SuppressWarnings({"rawtypes"})
public interface HotSwapListener {

    void classChanged(Class clazz);
}

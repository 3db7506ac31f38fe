/*
 * Helpers for reading DOM elements by tag name. One gives every matching element as an Iterable
 * for for-each loops, and the other returns a single match or null. Both search all descendants
 * through getElementsByTagName, not only direct children.
 */
package dorlerel.pinball.highscores;

import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {

    public static Iterable<Element> getChildren(final Element e, final String childName) {
        return new Iterable<Element>() {
            @Override
            public Iterator<Element> iterator() {
                return new Iterator<Element>() {
                    // Each call to iterator() runs a fresh query, so the same Iterable can be
                    // looped over more than once.
                    final NodeList list = e.getElementsByTagName(childName);
                    int index = 0;

                    @Override
                    public boolean hasNext() {
                        return (index < list.getLength());
                    }

                    @Override
                    public Element next() {
                        return (Element) list.item(index++);
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    public static Element getChild(Element e, String name) {
        NodeList nl = e.getElementsByTagName(name);
        // Returns null both when nothing matches and when two or more descendants match, such as a
        // tag found under two nested parents.
        if (nl.getLength() != 1) return null;
        Node item = nl.item(0);
        if (!(item instanceof Element)) return null;
        return (Element) item;
    }
}

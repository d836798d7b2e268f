/*
 * Node in a tree walked through JSON data; toString gives its path from the root: "$" at the root,
 * then ".key" for names and "[i]" for Integer keys, as in "$.a[0]".
 */
package json;

public class PathNode {
    public final PathNode parent;
    public       Object   value;
    public final Object   key;
    private transient String cachedPath;

    public PathNode(PathNode parent, Object value, Object key) {
        this.parent = parent;
        this.value = value;
        this.key = key;
    }

    @Override
    public String toString() {
        // Computed once; each ancestor caches its own path too.
        if (cachedPath == null) {
            if (parent == null) cachedPath = "$"; // 缓存根节点
            else if (key instanceof Integer)
                cachedPath = parent.toString() + '[' + key + ']'; // 缓存中间节点
            else cachedPath = parent.toString() + '.' + key;
        }
        return cachedPath;
    }
}

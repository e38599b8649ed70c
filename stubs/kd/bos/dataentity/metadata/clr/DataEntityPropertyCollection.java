// Stand-in of the host platform API (kd.bos): the ordered properties of an entity type, looked up by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;
    private final Map<String, IDataEntityProperty> byName = new HashMap<>();

    @Override
    public boolean add(IDataEntityProperty p) {
        byName.put(p.getName().toLowerCase(Locale.ROOT), p);
        return super.add(p);
    }

    /** Property names are matched case-insensitively, as the callers use both "chatSessionId" and "chatsessionid". */
    public boolean containsKey(String name) {
        return name != null && byName.containsKey(name.toLowerCase(Locale.ROOT));
    }

    public IDataEntityProperty get(String name) {
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    /** The entry and multi-basedata properties; includeLocale is ignored (multi-language text is a plain value here). */
    public List<ICollectionProperty> getCollectionProperties(boolean includeLocale) {
        List<ICollectionProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof ICollectionProperty) {
                list.add((ICollectionProperty) p);
            }
        }
        return list;
    }
}

/*
 * Defines the built-in DataType instances and the list type factory. Each type narrows incoming
 * values through the D converters. The shared Basic base makes forSave reuse forJson, so a type
 * that only overrides forJson, as DATETIME does, stores and serializes values in the same form.
 * ListType applies its element type to every item, both when narrowing and when writing JSON.
 */
package kd.ai.gai.flow.dt;

import java.lang.reflect.Array;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * The basic variable types.
 */
public final class DataTypes {
    private DataTypes() {
    }

    /** Text; maps and collections become JSON text, anything else its toString. */
    public static final DataType STRING = new Basic("string") {
        @Override
        public Object narrow(Object v) {
            if (v == null || v instanceof String) {
                return v;
            }
            if (v instanceof Map || v instanceof Collection) {
                // Containers are serialized with fastjson, so the text stays parseable JSON
                // instead of the Java toString form.
                return JSON.toJSONString(v);
            }
            return v.toString();
        }
    };

    /** Whole number; held as Integer while it fits, else as Long. */
    public static final DataType INTEGER = new Basic("integer") {
        @Override
        public Object narrow(Object v) {
            if (v == null) {
                return null;
            }
            // Goes through D.l, so "42" gives 42 and "3.9" gives 3.
            long l = D.l(v);
            // The round-trip cast tests the int range. 42 stays Integer 42, while 5000000000
            // differs from its int cast and is kept as a Long.
            return l == (int) l ? (Object) (int) l : (Object) l;
        }
    };

    public static final DataType BOOLEAN = new Basic("boolean") {
        @Override
        public Object narrow(Object v) {
            // null is passed through rather than turned into false by D.x.
            return v == null ? null : D.x(v);
        }
    };

    /** Point in time, held as Timestamp, written to JSON as epoch milliseconds. */
    public static final DataType DATETIME = new Basic("datetime") {
        @Override
        public Object narrow(Object v) {
            // Text that matches no pattern gives null rather than an error. Because a Number is
            // read as epoch milliseconds, the value written by forJson narrows back to the same
            // instant.
            return D.t(v);
        }

        @Override
        public Object forJson(Object v) {
            return v == null ? null : ((Timestamp) v).getTime();
        }
    };

    /** List of elements of the given type; a JSON array text or an array is accepted too. */
    public static CollectionDataType listType(DataType elementType) {
        return new ListType(elementType);
    }

    private abstract static class Basic implements DataType {
        private final String name;

        Basic(String name) {
            this.name = name;
        }

        @Override
        public Object forSave(Object v) {
            // Subclasses that change forJson get the same change for storage.
            return forJson(v);
        }

        @Override
        public Object forJson(Object v) {
            return v;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static final class ListType implements CollectionDataType {
        private final DataType elementType;

        ListType(DataType elementType) {
            this.elementType = elementType;
        }

        @Override
        public DataType getElementType() {
            return elementType;
        }

        @Override
        public Object narrow(Object v) {
            if (v == null) {
                return null;
            }
            if (v instanceof String) {
                // A JSON array text such as "[1,\"2\"]" with INTEGER elements becomes [1, 2]. A
                // null result from the parser makes the whole value null.
                v = JSON.parseArray((String) v);
                if (v == null) {
                    return null;
                }
            }
            List<Object> out = new ArrayList<>();
            if (v instanceof Collection) {
                for (Object item : (Collection<?>) v) {
                    out.add(elementType.narrow(item));
                }
            } else if (v.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(v); i++) {
                    out.add(elementType.narrow(Array.get(v, i)));
                }
            } else {
                // A lone value becomes a one-element list.
                out.add(elementType.narrow(v));
            }
            return out;
        }

        @Override
        public Object forSave(Object v) {
            return forJson(v);
        }

        @Override
        public Object forJson(Object v) {
            if (v == null) {
                return null;
            }
            List<Object> out = new ArrayList<>();
            // Expects a Collection, which is what narrow always produces. Each item is converted
            // by the element type, so a list of datetimes is written as a list of milliseconds.
            for (Object item : (Collection<?>) v) {
                out.add(elementType.forJson(item));
            }
            return out;
        }

        @Override
        public String toString() {
            // Nests for inner lists, for example list<list<integer>>.
            return "list<" + elementType + ">";
        }
    }
}

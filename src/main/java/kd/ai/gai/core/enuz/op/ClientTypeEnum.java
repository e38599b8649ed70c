/*
 * Client types, each with a fixed long id and a display name. fromName and fromId look up a
 * constant by either key and return OTHER instead of null.
 */
package kd.ai.gai.core.enuz.op;

public enum ClientTypeEnum {
    MAIN(2169644878856748032L,"侧边栏"),
    CUSTOM(2169645030489225216L,"自定义"),
    H5(2169645089318534144L,"H5"),
    OTHER(2171241704277956608L,"其他")
    ;
    private final long id;
    private final String name;

    ClientTypeEnum(long id,String name){
        this.id = id;
        this.name = name;
    }
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Exact match on the name. Unknown names and null both return OTHER, because getName() is
     * never null and equals(null) is false.
     */
    public static ClientTypeEnum fromName(String name){
        for (ClientTypeEnum clientTypeEnum : ClientTypeEnum.values()) {
            if(clientTypeEnum.getName().equals(name)){
                return clientTypeEnum;
            }
        }
        return OTHER;
    }

    /**
     * Compares ids with ==, which is correct for a primitive long. Any id not listed returns
     * OTHER, just as OTHER's own id does.
     */
    public static ClientTypeEnum fromId(long id){
        for (ClientTypeEnum clientTypeEnum : ClientTypeEnum.values()) {
            if(clientTypeEnum.getId() == id){
                return clientTypeEnum;
            }
        }
        return OTHER;
    }
}

/*
 * Lists the three ways a repository service can be called, each with a lookup code and display
 * text. getValueOf matches the code while toString returns the display text, so toString output
 * does not round-trip through getValueOf.
 */
package kd.ai.gai.core.enuz.repo;

public enum RepoServiceCallType {

    MSERVICE("mservice","微服务"),
    OPENAPI("openapi","OpenAPI"),
    COMPONENT("component","组件");

    private String type;
    private String des;

    RepoServiceCallType(String type, String des){
        this.type = type;
        this.des = des;
    }

    public String toString(){
        return this.des;
    }

    public static RepoServiceCallType getValueOf(String type){
        RepoServiceCallType[] types = RepoServiceCallType.values();
        for (RepoServiceCallType callType : types) {
            if (callType.type.equals(type)){
                return callType;
            }
        }
        return null;
    }

}

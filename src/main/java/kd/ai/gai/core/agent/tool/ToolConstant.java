/*
 * Groups fixed vocabularies that tool configuration and tool calls share, each enum pairing a Java
 * constant with the text that is stored or sent. ToolType and ContentType map constants to stored
 * text or header text. ParamType maps configuration type names to JSON-schema types and decides
 * which of them are scalar, and OpenAPIConstant.In names where a parameter travels. Nothing holds
 * state, and the private constructors keep the holders from being built.
 */
package kd.ai.gai.core.agent.tool;

import org.apache.commons.lang3.StringUtils;

/**
 * Constants of agent tools: the tool types stored in gai_tool.tool_type, the parameter data types of tool
 * configurations, the HTTP content types a tool call sends, and where an OpenAPI parameter travels.
 */
public class ToolConstant {

    /**
     * Private so the constant holder is never instantiated.
     */
    private ToolConstant() {
    }

    /**
     * Kind of a tool. The stored type text is the lower-case constant name, so
     * {@code ToolType.valueOf(type.toUpperCase())} finds the constant again.
     */
    public enum ToolType {
        /** third-party API described by an imported swagger/OpenAPI document */
        THIRD_OPENAPI("third_openapi"),
        /** the host platform's OpenAPI */
        COSMIC_OPENAPI("cosmic_openapi"),
        /** RESTful API described by the tool's own apiList */
        RESTFUL_API("restful_api"),
        /** tools of an MCP server reached over HTTP with server-sent events */
        MCP_TOOL("mcp_tool"),
        /** host OpenAPIs offered as tools */
        INTERNAL_MCP("internal_mcp"),
        /** host action (IGPTAction) run through the GPT service */
        COSMIC_ACTION("cosmic_action"),
        /** preset tool of the agent, no remote call */
        AGENT_PRESET("agent_preset");

        /**
         * Lower-case text stored as the tool type.
         */
        private final String type;

        ToolType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Data type of a tool parameter. The name is the type text of the tool configurations (REST inputParams and
     * outputParams, action params); the type is the JSON-schema type sent in a schema.
     */
    public enum ParamType {
        STRING("string", "string"),
        INTEGER("integer", "integer"),
        /**
         * Only FLOAT has two different texts: configurations say float and schemas say number, so
         * isBasicType accepts either.
         */
        FLOAT("float", "number"),
        BOOLEAN("boolean", "boolean"),
        OBJECT("object", "object"),
        ARRAY("array", "array");

        private final String name;
        private final String type;

        ParamType(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        /**
         * True for string, integer, float (or its schema type number) and boolean, ignoring case; false for
         * object, array, null and any other text.
         */
        public static boolean isBasicType(String paramType) {
            // Answers false at once for null or empty text.
            if (StringUtils.isEmpty(paramType)) {
                return false;
            }
            // Checks only the four scalar constants against both of their texts. For example,
            // "NUMBER" matches FLOAT's schema type and returns true, while "object" matches none
            // and falls through to false.
            for (ParamType t : new ParamType[]{STRING, INTEGER, FLOAT, BOOLEAN}) {
                if (t.name.equalsIgnoreCase(paramType) || t.type.equalsIgnoreCase(paramType)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** HTTP content type of a request body. */
    public enum ContentType {
        APPLICATION_JSON("application/json"),
        X_WWW_FORM_URLENCODED("application/x-www-form-urlencoded"),
        MULTIPART_FORM_DATA("multipart/form-data"),
        APPLICATION_XML("application/xml");

        /**
         * MIME text sent as the Content-Type value.
         */
        private final String type;

        ContentType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /** Terms of the OpenAPI specification. */
    public static class OpenAPIConstant {

        private OpenAPIConstant() {
        }

        /** Where a parameter travels (the "in" of an OpenAPI parameter, the "paramWay" of a REST parameter). */
        public enum In {
            HEADER("header"),
            QUERY("query"),
            PATH("path");

            /**
             * Lower-case location text as written in a parameter's in or paramWay.
             */
            private final String value;

            In(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }
        }
    }
}

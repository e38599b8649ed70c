package kd.ai.gai.core.nl2api.model;

/**
 * A field of a business object's table (an entry of EntityTable.fields). No code reads its
 * properties yet.
 */
public class TableField {
}

package kd.ai.gai.core.nl2api.model;

/**
 * One field variable in the fields part of an extracted business-object JSON (an entry of
 * PartialEntityFields.fields). No code reads its properties yet.
 */
public class FieldChunk {
}

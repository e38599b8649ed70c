/*
 * Two bare split modes, SENTENCE and IDENTIFIER, with no fields or lookup.
 */
package kd.ai.gai.core.enuz.repo;

public enum SpliteType {
    SENTENCE,IDENTIFIER;
}

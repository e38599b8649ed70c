/*
 * Declares an empty class with no fields or methods, so its instances carry no data.
 */
package kd.ai.gai.core.domain.dto;

public class SearchChunkInfo {
}

/*
 * Cuts page text into sentences at 。?？!！ and merges sentences back into chunks no longer than the
 * configured max length. split first cuts paragraphs on the raw triple newline, carries a
 * paragraph's unfinished tail into the next one, then cleans each paragraph. merge grows a buffer
 * of sentences and emits a chunk when the limit is hit exactly or exceeded, cutting at the last
 * punctuation inside the limit when it must. Order numbers start at the configured start order and
 * restart at 1 on a page change; mergeToDB repeats merge's logic with ChunkService calls.
 */
package kd.ai.gai.core.rag.split;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.rag.MergeConfig;
import kd.ai.gai.core.rag.RepoChunkOperateConfig;
import kd.ai.gai.core.rag.Sentence;
import kd.ai.gai.core.service.ChunkService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class SentenceSplitter extends AbstractSplitter{
	private static Log LOGGER = LogFactory.getLog(SentenceSplitter.class);


	@Override
	public ArrayList<Sentence> split(int page,String paragraph, RepoChunkOperateConfig repoChunkOperateConfig) {
		ArrayList<Sentence> sentences = new ArrayList<Sentence>();
		// Paragraphs are cut before textDataPreprocess runs, because that cleaning collapses the
		// triple newlines used as the separator.
		List<String> paragraphs = new LinkedList<String>(Arrays.asList(AbstractSplitter.paragraphSimpleSplit(paragraph)));
		String notEndParagraph = "";
		for (String curParagraph : paragraphs) {
			// The carried tail never ends in a terminator, so any non-empty tail is joined: tail
			// "今天下雨" and paragraph "了。" give "今天下雨了。".
			if (StringUtils.isNotEmpty(notEndParagraph) && !isComplete(notEndParagraph)) {
				curParagraph = notEndParagraph+ curParagraph;
			}
			if (StringUtils.isNotEmpty(curParagraph)) {
				curParagraph = AbstractSplitter.textDataPreprocess(curParagraph);
				int perSplitIndex = 0;
				int paragraphLen = curParagraph.length();
				for (int j = 0; j < paragraphLen; j++) {
					// Each terminator closes a sentence, so "好！？" yields "好！" and a sentence made
					// only of "？".
					if (SPLIT_SENTENCE_CHARS.contains(curParagraph.charAt(j)+"")) {
						int splitIndex = j + 1;
						String sentenceContent = curParagraph.substring(perSplitIndex,splitIndex);
						Sentence sentence = new Sentence(page,sentenceContent,isComplete(sentenceContent));
						sentences.add(sentence);
						notEndParagraph = "";
						perSplitIndex = splitIndex;
					}
				}
				// Text after the last terminator becomes the carried tail; a paragraph with no
				// terminator is carried whole, including any earlier tail.
				if (perSplitIndex < paragraphLen) {
					notEndParagraph = curParagraph.substring(perSplitIndex);
				}
			}
		}
		// The final tail has no terminator, so it is emitted as an incomplete sentence.
		if (StringUtils.isNotEmpty(notEndParagraph)) {
			Sentence sentence = new Sentence(page,notEndParagraph,isComplete(notEndParagraph));
			sentences.add(sentence);
		}
		return sentences;
	}

	@Override
	public LinkedList<Chunk> merge(MergeConfig mergeConfig, List<Sentence> sentences) {

		// Three cases per sentence: buffer plus sentence fits exactly, exceeds the limit, or stays
		// below it.
		LinkedList<Chunk> chunks = new LinkedList<Chunk>();
		if (sentences == null || sentences.isEmpty()) {
			return chunks;
		}
		long repositoryId = mergeConfig.getRepositoryId();
		long fileId = mergeConfig.getFileId();
		int maxChunkLen = mergeConfig.getMaxChunkLen();
		int perPage = sentences.get(0).getPage();
		int startCount = mergeConfig.getStartChunkOrder();
		String chunkContent = "";
		boolean chunkComplete = false;
		for(int i = 0; i < sentences.size(); i++){
			Sentence sentence = sentences.get(i);
			String sentenceContent = sentence.getContent();
			int sentencePage = sentence.getPage();
			String mergeChunkContent = chunkContent + sentenceContent;
			boolean complete = sentence.isComplete();
			// Exact fit emits the merged text; the next order number depends on the next
			// sentence's page, not the current one.
			if (mergeChunkContent.length() == maxChunkLen) {
				mergeChunkContent = chunkTextPreprocess(mergeChunkContent);
				Chunk chunk = new Chunk(repositoryId, fileId, perPage, startCount, mergeChunkContent,complete);
				chunks.add(chunk);
				chunkContent = "";
				chunkComplete = false;
				if (i < sentences.size() - 1){
					int nextSentencePage = sentences.get(i + 1).getPage();
					if (perPage != nextSentencePage){
						perPage = nextSentencePage;
						startCount = 1;
					}else {
						startCount++;
					}
				}
			} else if (mergeChunkContent.length() > maxChunkLen) {
				// Over-limit case: emit one chunk and keep the rest as the new buffer.
				String maxChunkContent;
				// A buffer that fits and ends on a complete sentence is emitted whole, so sentence
				// boundaries survive and the current sentence starts a new buffer.
				if (chunkContent.length() <= maxChunkLen && chunkComplete){
					// 上一个达到的最大块切割完成，当前句子作为新句子
					maxChunkContent = chunkContent;
					chunkContent = sentenceContent;
				}else {
					// Otherwise the merged text is cut after the last punctuation in its first
					// maxChunkLen characters, or hard at maxChunkLen. Example with max 10: buffer
					// "一二三四五，六七" plus "八九十一二。" is cut after "，", emitting "一二三四五，" and keeping
					// "六七八九十一二。"; a remainder still over the limit is cut again later.
					int lowerLastSplitMaxlenIndex = findLowerLastSplitMaxlenIndex(mergeChunkContent, maxChunkLen);
					int splitLen =  lowerLastSplitMaxlenIndex < 0? maxChunkLen:lowerLastSplitMaxlenIndex;
					maxChunkContent = mergeChunkContent.substring(0, splitLen);
					chunkContent = mergeChunkContent.substring(splitLen);
				}
				// The buffer's flag follows the sentence it now ends with.
				chunkComplete = complete;
				// 先把切割的生成文件块
				maxChunkContent = chunkTextPreprocess(maxChunkContent);
				// Completeness is recomputed from the emitted text because a cut can end
				// mid-sentence.
				Chunk chunk = new Chunk(repositoryId, fileId, perPage, startCount, maxChunkContent,isComplete(maxChunkContent));
				chunks.add(chunk);
				// The emitted chunk keeps the old page; on a page change the carried buffer moves
				// to the new page with order 1.
				if (perPage != sentencePage){
					startCount = 1;
					perPage = sentencePage;
				}else {
					startCount++;
				}
			} else {
				// While accumulating, perPage is not updated, so a buffer spanning pages carries
				// the page held from earlier.
				chunkContent = mergeChunkContent;
				chunkComplete = complete;
			}
		}

		// 最后在处理下合并的句子
		if (StringUtils.isNotEmpty(chunkContent)) {
			// Cuts the leftover buffer into pieces of at most maxChunkLen on the current page with
			// rising order numbers; the last piece takes the buffer's completeness flag.
			while(chunkContent.length() > maxChunkLen){
				int lowerLastSplitMaxlenIndex = findLowerLastSplitMaxlenIndex(chunkContent, maxChunkLen);
				int splitLen =  lowerLastSplitMaxlenIndex < 0? maxChunkLen:lowerLastSplitMaxlenIndex;
				String maxChunkContent = chunkContent.substring(0,splitLen);
				chunkContent = chunkContent.substring(splitLen);
				maxChunkContent = chunkTextPreprocess(maxChunkContent);
				Chunk chunk = new Chunk(repositoryId, fileId, perPage, startCount, maxChunkContent, isComplete(maxChunkContent));
				chunks.add(chunk);
				startCount++;
			}
			chunkContent = chunkTextPreprocess(chunkContent);
			Chunk chunk = new Chunk(repositoryId, fileId, perPage, startCount, chunkContent, chunkComplete);
			chunks.add(chunk);
		}
		return chunks;
	}

	@Override
	public boolean mergeToDB(MergeConfig mergeConfig, List<Sentence> sentences) {

		LinkedList<Chunk> chunks = new LinkedList<Chunk>();
		if (sentences == null || sentences.isEmpty()) {
			return true;
		}
		long repositoryId = mergeConfig.getRepositoryId();
		long fileId = mergeConfig.getFileId();
		int maxChunkLen = mergeConfig.getMaxChunkLen();
		int perPage = sentences.get(0).getPage();
		int startCount = mergeConfig.getStartChunkOrder();
		String chunkContent = "";
		boolean chunkComplete = false;
		for(int i = 0; i < sentences.size(); i++){
			Sentence sentence = sentences.get(i);
			String sentenceContent = sentence.getContent();
			int sentencePage = sentence.getPage();
			String mergeChunkContent = chunkContent + sentenceContent;
			boolean complete = sentence.isComplete();
			if (mergeChunkContent.length() == maxChunkLen) {
				mergeChunkContent = chunkTextPreprocess(mergeChunkContent);
				Chunk chunk = new Chunk(repositoryId, fileId, perPage, startCount, mergeChunkContent,complete);
				chunks.add(chunk);
				chunkContent = "";
				chunkComplete = false;
				if (i < sentences.size() - 1){
					int nextSentencePage = sentences.get(i + 1).getPage();
					if (perPage != nextSentencePage){
						perPage = nextSentencePage;
						startCount = 1;
					}else {
						startCount++;
					}
				}
			} else if (mergeChunkContent.length() > maxChunkLen) {
				String maxChunkContent;
				if (chunkContent.length() <= maxChunkLen && chunkComplete){
					// 上一个达到的最大块切割完成，当前句子作为新句子
					maxChunkContent = chunkContent;
					chunkContent = sentenceContent;
				}else {
					int lowerLastSplitMaxlenIndex = findLowerLastSplitMaxlenIndex(mergeChunkContent, maxChunkLen);
					int splitLen =  lowerLastSplitMaxlenIndex < 0? maxChunkLen:lowerLastSplitMaxlenIndex;
					maxChunkContent = mergeChunkContent.substring(0, splitLen);
					chunkContent = mergeChunkContent.substring(splitLen);
				}
				chunkComplete = complete;
				// 先把切割的生成文件块
				maxChunkContent = chunkTextPreprocess(maxChunkContent);
				Chunk chunk = new Chunk(repositoryId, fileId, perPage, startCount, maxChunkContent,isComplete(maxChunkContent));
				chunks.add(chunk);
				if (perPage != sentencePage){
					startCount = 1;
					perPage = sentencePage;
				}else {
					startCount++;
				}
			} else {
				chunkContent = mergeChunkContent;
				chunkComplete = complete;
			}
			// Runs after every sentence with the whole accumulated list, including iterations that
			// added no chunk.
			ChunkService.batchConditionInsert(chunks);
		}

		// 最后在处理下合并的句子
		if (StringUtils.isNotEmpty(chunkContent)) {
			while(chunkContent.length() > maxChunkLen){
				int lowerLastSplitMaxlenIndex = findLowerLastSplitMaxlenIndex(chunkContent, maxChunkLen);
				int splitLen =  lowerLastSplitMaxlenIndex < 0? maxChunkLen:lowerLastSplitMaxlenIndex;
				String maxChunkContent = chunkContent.substring(0,splitLen);
				chunkContent = chunkContent.substring(splitLen);
				maxChunkContent = chunkTextPreprocess(maxChunkContent);
				Chunk chunk = new Chunk(repositoryId, fileId, perPage, startCount, maxChunkContent, isComplete(maxChunkContent));
				chunks.add(chunk);
				startCount++;
			}
			chunkContent = chunkTextPreprocess(chunkContent);
			Chunk chunk = new Chunk(repositoryId, fileId, perPage, startCount, chunkContent, chunkComplete);
			chunks.add(chunk);
		}
		// Receives every chunk built, including those already passed to batchConditionInsert.
		ChunkService.insert(chunks);
		return true;
	}
}

/*
 * Returns shared splitter instances by type or by chunk strategy. IDENTIFIER maps to
 * IdentifierSplitter; BASE_FIXED_LENGTH and CUSTOMIZE map to SentenceSplitter; any other type or
 * strategy throws KDBizException. The shared instances have no instance fields, so callers reuse
 * them freely.
 */
package kd.ai.gai.core.rag.split;

import java.util.EnumMap;
import java.util.Map;

import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;
import kd.ai.gai.core.enuz.repo.SpliteType;
import kd.bos.exception.KDBizException;

public class SplitFactory {

	public static AbstractSplitter getSplit(SpliteType spliteType) {
		AbstractSplitter spliter = Holder.SPLIT_SERVICES.get(spliteType);
		if (spliter != null){
			return spliter;
		}
		throw new KDBizException("不支持的切割类型");
	}

	public static AbstractSplitter getSplit(RepoChunkStrategy repoChunkStrategy){
		AbstractSplitter spliter = null;
		// Strategies are matched by comparing their getType() values with equals.
		if (repoChunkStrategy.getType().equals(RepoChunkStrategy.IDENTIFIER.getType())){
			spliter = getSplit(SpliteType.IDENTIFIER);
		} else if(repoChunkStrategy.getType().equals(RepoChunkStrategy.BASE_FIXED_LENGTH.getType())
				|| repoChunkStrategy.getType().equals(RepoChunkStrategy.CUSTOMIZE.getType()))
		{
			spliter = getSplit(SpliteType.SENTENCE);
		}
		if (spliter != null){
			return spliter;
		}
		throw new KDBizException("不支持的切割类型");
	}

	/**
	 * Holder is initialized once, on first access of SPLIT_SERVICES, so the map is filled a single
	 * time.
	 */
	private static class Holder {
		private static final Map<SpliteType, AbstractSplitter> SPLIT_SERVICES = new EnumMap<>(
				SpliteType.class);
		static {
			SPLIT_SERVICES.put(SpliteType.SENTENCE, new SentenceSplitter());
			SPLIT_SERVICES.put(SpliteType.IDENTIFIER, new IdentifierSplitter());
		}
	}
}

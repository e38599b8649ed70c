/*
 * Lists the selectable repository types, each with a stable id and a label fetched through
 * ResManager.loadKDString by resource key in the ai-gai-core project. The label is loaded once,
 * when the enum class initializes, and kept in a final field, so getName returns that same string
 * afterwards.
 */
package kd.ai.gai.core.enuz.repo;

import kd.bos.dataentity.resource.ResManager;

public enum SelectRepoTypeEnum {

	SELECT("select", ResManager.loadKDString("文档型知识库", "SelectRepoTypeEnum_0",
			"ai-gai-core", new Object[0])),
	META("meta", ResManager.loadKDString("元模型知识库", "SelectRepoTypeEnum_1",
			"ai-gai-core", new Object[0])),
	DYNAMIC("dynamic", ResManager.loadKDString("动态知识库(文档型)", "SelectRepoTypeEnum_3",
			"ai-gai-core", new Object[0])),
	UNIVERSAL("universal", ResManager.loadKDString("通用知识库",
			"SelectRepoTypeEnum_4", "ai-gai-core", new Object[0])),
	DYNAMIC_UNIVERSAL("dynamic_universal",
			ResManager.loadKDString("动态知识库(通用型)", "SelectRepoTypeEnum_5",
					"ai-gai-core", new Object[0]));

	private final String id;
	private final String name;

	SelectRepoTypeEnum(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}

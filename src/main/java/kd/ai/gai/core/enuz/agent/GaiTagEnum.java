package kd.ai.gai.core.enuz.agent;

/**
 * 标签枚举
 */
public enum GaiTagEnum {

    /**
     * Constant names are lowercase, so name() yields the tag text directly.
     */
    gaiimg,// 图片，图片持久化对象
    gaiimgurl,// 图片，图片URL地址
    gaifile,// 文件
    gaiurl,// 额外链接，消息类型URL
    gaiiframe,// 网页，嵌入网页的标签，任务流改变URL
    gairepodoc,// 引用切片，卡片标签
    gaiform,// 表单，卡片标签
    gaitag,// 指令，卡片标签
    gaimsgconfig, // 消息配置
    gaireferenceurl, // 引用链接，卡片标签

}

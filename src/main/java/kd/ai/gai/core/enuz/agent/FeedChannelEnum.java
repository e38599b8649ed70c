/*
 * Names the feedback channels: three bare constants with no ids or lookup.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 反馈渠道枚举
 */
public enum FeedChannelEnum {
    COSMIC_APP, DEFAULT, OTHER;
}

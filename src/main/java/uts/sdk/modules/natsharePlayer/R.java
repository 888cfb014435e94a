package uts.sdk.modules.natsharePlayer;

/**
 * 自动生成的资源类
 */
public final class R {
    private R() {}
}

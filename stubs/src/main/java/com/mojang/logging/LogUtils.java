// Stand-in for Minecraft's LogUtils: only what the mod calls, with plain behaviour.
package com.mojang.logging;

public class LogUtils {
}

// Stand-in for the voice-chat API's ForgeVoicechatPlugin: only what the mod calls, with plain behaviour.
package de.maxhenkel.voicechat.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ForgeVoicechatPlugin {
}

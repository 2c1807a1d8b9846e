/*
 * Builds a player listener that hands each new audio session id, along with the enhancer holder
 * and gain state, to tvHomeAttachLoudness.
 */
package ba.tvplatform.app

import android.media.audiofx.LoudnessEnhancer
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import kotlin.jvm.internal.Ref

internal fun TvHomeLoudnessListener(scope: DisposableEffectScope, enhancer: Ref.ObjectRef<LoudnessEnhancer?>, gainStatus: MutableState<String>, audioGain: MutableState<Int>) = object : Player.Listener {
        override fun onAudioSessionIdChanged(audioSessionId: Int) = tvHomeAttachLoudness(scope, enhancer, gainStatus, audioGain, audioSessionId)
    }

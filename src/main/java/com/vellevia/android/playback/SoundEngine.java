/*
 * Plays app audio through one shared engine. Short effects go through a SoundPool, and longer
 * sounds each get their own MediaPlayer; both are cached by the caller's resource id. The preload
 * methods take either a bare file name, resolved in the current PlayerSession folder, or a full
 * path, and the play methods fall back to loading the resource id from the app. Mute, volume,
 * pause and resume work on shared state: the saved volumes, the set of paused sound ids and the
 * list of effect stream ids. Before each play, a check of the music stream level may show a toast,
 * at most once a minute.
 */
package com.vellevia.android.playback;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.widget.Toast;

import com.vellevia.android.R;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.exceptions.BugHandler;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class SoundEngine {



    /**
     * The pool and every preloaded player use the music stream, the same stream whose level
     * fixVolumeInCaseOfMute checks.
     */
    private static final int STREAM = AudioManager.STREAM_MUSIC;
    /**
     * Maps a caller's resource id to the sound id returned by SoundPool.load. These ids belong to
     * the pool that loaded them, which is why realesAllEffects clears this map when it replaces
     * sp.
     */
    final ConcurrentHashMap<Integer, Integer> effectsMap = new ConcurrentHashMap<Integer, Integer>();
    /**
     * Maps a caller's resource id to its own MediaPlayer. In playSound the same id is also used as
     * the raw resource to create a player from.
     */
    final ConcurrentHashMap<Integer, MediaPlayer> soundsMap = new ConcurrentHashMap<Integer, MediaPlayer>();
    /**
     * Up to five effect streams can play at once, with source quality 0. realesAllEffects replaces
     * this pool rather than reusing it.
     */
    SoundPool sp = new SoundPool(5, STREAM, 0);
    /**
     * Holds the resId of the most recent playSound call, or -1 before any call.
     */
    int lastSndId = -1;

    /**
     * Keys of the players paused by pauseSound(), which resumeSound restarts. Wherever both are
     * held, this set is locked before soundsMap.
     */
    private final Set<Integer> pausedSounds = new TreeSet<Integer>();

    /**
     * Every stream id returned by playEffect, kept so that unmute can reapply the effects volume.
     * Only realesAllEffects clears it.
     */
    private final Set<Integer> playingStreamIDs = new TreeSet<Integer>();

    /**
     * The prev fields hold the volumes saved by mute() and restored by unmute(). A null volume
     * means none was set: effects then play at the pool's full 1.0, and setSoundVolume falls back
     * to 1f.
     */
    Float prevEffectsVolume = null;
    Float prevSoundsVolume = null;
    Float effectsVolume = null;
    Float soundsVolume = null;
    boolean mute = false;
    /**
     * Set by pauseEffects and cleared only by resumeSound. While it is true, playEffect does
     * nothing, but playSound still plays.
     */
    private boolean isPaused = false;

    /**
     * Private, so instances come only from sharedEngine.
     */
    private SoundEngine() {
    }

    /**
     * Releases all effects and sounds.
     */
    public void releaseAll() {

        // Resetting the toast timestamp lets the next low-volume play show the warning at once.
        synchronized (SoundEngine.class) {
            lastTimeNotificationWasShown = 0L;
        }
        realesAllEffects();
        realesAllSounds();
    }


    static SoundEngine _sharedEngine = null;

    /**
     * Creates the engine lazily under the class lock, so concurrent first calls share one
     * instance.
     */
    public static SoundEngine sharedEngine() {

        synchronized (SoundEngine.class) {
            if (_sharedEngine == null) {
                _sharedEngine = new SoundEngine();
            }
        }
        return _sharedEngine;
    }

    /**
     * Purges shared instance and de-allocates memory
     */
    public static void purgeSharedEngine() {
        // Only drops the reference, so the next sharedEngine call builds a fresh engine. Players
        // and the pool are released by releaseAll, not here.
        synchronized (SoundEngine.class) {
            _sharedEngine = null;
        }
    }

    /**
     * The call is ignored while muted, so unmute restores the value from before the mute. The new
     * value applies only to later playEffect calls, not to streams already playing.
     */
    public void setEffectsVolume(final Float volume) {
        if (mute == false) { // keep previous volume for later unmuting
            effectsVolume = volume;
        }
    }

    public Float getEffectsVolume() {
        return effectsVolume;
    }

    /**
     * Unlike the effects volume, this value is pushed at once to every existing player, with null
     * meaning full volume 1f. It is ignored entirely while muted, which is why mute() calls it
     * before setting mute and unmute() calls it after clearing mute.
     */
    public void setSoundVolume(final Float volume) {
        if (mute == false) { // keep previous volume for later unmuting
            soundsVolume = volume;
            try {
                synchronized (soundsMap) {
                    final Iterator<MediaPlayer> iterator = soundsMap.values()
                            .iterator();
                    while (iterator.hasNext()) {
                        final MediaPlayer each = iterator.next();
                        if (each != null) {
                            try {
                                synchronized (each){
                                    final float v = soundsVolume != null ? soundsVolume : 1f;
                                    each.setVolume(v, v);
                                }
                            } catch (final NullPointerException e) {
                            }
                        }
                    }
                }
            } catch (final NullPointerException e) {
            }
        }
    }

    public Float getSoundsVolume() {
        return soundsVolume;
    }

    /**
     * Saves both volumes before zeroing them. setSoundVolume(0f) must run while mute is still
     * false, or it would be ignored. The zero effects volume reaches only later playEffect calls.
     */
    public void mute() {
        synchronized (this) {
            if (mute == false) {
                prevEffectsVolume = effectsVolume;
                prevSoundsVolume = soundsVolume;
                effectsVolume = 0f;
                setSoundVolume(0f);
                mute = true;
            }
        }
    }

    /**
     * Clears mute before calling setSoundVolume so the restored value is not ignored. It then
     * gives each recorded effect stream the restored effects volume, unless none was saved.
     */
    public void unmute() {
        synchronized (this) {
            if (mute) {
                effectsVolume = prevEffectsVolume;
                mute = false;
                setSoundVolume(prevSoundsVolume);

                if (effectsVolume != null) {
                    for (final int streamID : playingStreamIDs) {
                        sp.setVolume(streamID, effectsVolume, effectsVolume);
                    }
                }

            }
        }
    }

    public boolean isMute() {
        return mute;
    }

    // ///////////////////////// ........ EFFECTS (SOUNDPOOL) ...... //////////

    public void preloadEffect(final Context app, final int resId,
                              final String filename) {

        // Effects are cached under resId. A path containing a slash is loaded exactly as given.
        synchronized (effectsMap) {
            Integer sndId = effectsMap.get(resId);
            if (sndId == null) {
                // A bare file name is resolved inside the current vellevia folder. Each resId is
                // loaded once, so a later call with another file name is ignored.
                if (filename.indexOf("/") == -1) {
                    sndId = sp.load(PlayerSession.getCurrentFolder() + filename, 1);
                } else {
                    sndId = sp.load(filename, 1);
                }
                effectsMap.put(resId, sndId);
            }
        }
    }

    /**
     * Skipped entirely while effects are paused, before even the volume check.
     */
    public void playEffect(final Context app, final int resId) {
        if (isPaused == false) {
            fixVolumeInCaseOfMute();
            try {
                int streamId = -1;
                Integer sndId = -1;
                synchronized (effectsMap) {
                    sndId = effectsMap.get(resId);
                    if (sndId == null) {
                        // An effect that was never preloaded is loaded from the app's raw resource
                        // resId and then cached.
                        sndId = sp.load(app, resId, 0);
                        effectsMap.put(resId, sndId);
                    }
                }
                // Plays at full volume, with no loop and normal rate. The stream id is recorded
                // for unmute, and then the effects volume, if set, is applied to this stream.
                streamId = sp.play(sndId, 1.0f, 1.0f, 0, 0, 1.0f);
                playingStreamIDs.add(streamId);
                if (effectsVolume != null) {
                    sp.setVolume(streamId, effectsVolume, effectsVolume);
                }
            } catch (final Exception e) {
                e.printStackTrace();
                BugHandler.sendException(new Exception("Handled:"
                        + e.getMessage(), e));
            }

        }
    }

    // ////////////////////////////// ........ SOUNDS (MEDIAPLAYER) .........
    // //////

    public void preloadSound(final Context ctxt, final int resId,
                             final String filename) {

        // Does nothing when a player already exists for resId, so the first file name given for an
        // id wins.
        synchronized (soundsMap) {
            MediaPlayer mp = soundsMap.get(resId);
            if (mp == null) {
                String fn = filename;
                // A bare file name is resolved inside the current vellevia folder, just as in
                // preloadEffect.
                if (fn.indexOf("/") == -1) {
                    fn = PlayerSession.getCurrentFolder() + filename;
                }
                final File file = new File(fn);
                if (file.exists()) {
                    try {
                        // The file is made readable by all users before MediaPlayer reads it
                        // through its descriptor.
                        file.setReadable(true, false);
                        final FileInputStream in = new FileInputStream(file);
                        mp = new MediaPlayer();

                        try {
                            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mp.setDataSource(in.getFD());
                            // The stream is closed as soon as setDataSource has taken the
                            // descriptor.
                            in.close();
                            if (Logger.LOG) {
                                Logger.Log(SoundEngine.class, "preloadSound", "filename", fn,
                                        " MEDIA PLAYER CREATED! " + resId);
                            }

                            // A failed prepare is reported, but the player is still stored under
                            // resId.
                            try {
                                mp.prepare();
                            } catch (final Exception e) {
                                BugHandler.sendException(new Exception("Handled", e));
                                if (Logger.LOG) {
                                    Logger.report(SoundEngine.class, "preloadSound", e,
                                            "filename", fn);
                                }
                            }
                            soundsMap.put(resId, mp);

                        } catch (final Exception e) {
                            // If the data source cannot be set, no player is stored, so a later
                            // playSound creates one from resId as a raw resource.
                            if (Logger.LOG) {
                                Logger.report(SoundEngine.class, "preloadSound", e,
                                        "filename", fn);
                            }
                        }

                    } catch (final Exception e) {
                        if (Logger.LOG) {
                            Logger.report(SoundEngine.class, "preloadSound", e,
                                    "filename", fn);
                        }
                    }

                } else {
                    if (Logger.LOG) {
                        Logger.Log(SoundEngine.class, "preloadSound", "filename", fn,
                                " does not exist!");
                    }
                }
            }

        }
    }

    /**
     * Time of the last low-volume toast in milliseconds, shared by all instances and guarded by
     * the class lock. 0 means no toast has been shown.
     */
    private static long lastTimeNotificationWasShown = 0;

    /**
     * Shows a toast asking the user to turn up the music when the stream level is at or below a
     * tenth of its maximum, using integer division. With a maximum of 15 the limit is 1, so levels
     * 0 and 1 trigger it. Any failure is swallowed so that playback goes on.
     */
    private void fixVolumeInCaseOfMute() {
        try {
            final AudioManager am = (AudioManager) VelleviaApplication.get()
                    .getSystemService(Context.AUDIO_SERVICE);
            final int volume_level = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            final int max_volume_level = am
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            if (volume_level <= (int) (max_volume_level / 10)) {
                synchronized (SoundEngine.class) {
                    // Allows at most one toast a minute. A play 30000 ms after the last toast
                    // returns here, while one 60000 ms after shows the toast again.
                    if (System.currentTimeMillis()
                            - lastTimeNotificationWasShown < 60000) {
                        return;
                    }

                    lastTimeNotificationWasShown = System.currentTimeMillis();
                }

                final Toast t = Toast.makeText(VelleviaApplication.get(), VelleviaApplication.get().getString(R.string.v2_3_5_turn_on_music),
                        Toast.LENGTH_LONG);
                t.show();
            }
        } catch (final Exception e) {

        }
    }

    /**
     * Plays the sound for the given resource, creating its player if needed.
     *
     * @param ctxt
     * @param resId
     * @param loop  1 makes the sound loop
     */
    public void playSound(final Context ctxt, final int resId, final int loop) {

        // The volume check runs first, even when the sound then fails to start.
        fixVolumeInCaseOfMute();

        try {

            MediaPlayer mp;
            synchronized (soundsMap) {
                mp = soundsMap.get(resId);
                if (mp == null) {
                    if (Logger.LOG) {
                        Logger.Log(SoundEngine.class, "playSound", "recreated");
                    }
                    try {
                        // With no preloaded player, resId is treated as a raw resource. If
                        // creation throws, mp stays null and nothing starts.
                        mp = MediaPlayer.create(ctxt, resId);
                        if (mp == null) {
                            if (Logger.LOG) {
                                Logger.Log(SoundEngine.class, "playSound", "create failed!");
                            }
                            return;
                        } else{
                            // create() returns a player that is already prepared.
                            soundsMap.put(resId, mp);

                        }

                    } catch (final Exception e) {
                        if (Logger.LOG) {
                            Logger.report(SoundEngine.class, "playSound", e);
                        }
                    }
                }
            }

            lastSndId = resId;
            if (Logger.LOG) {
                Logger.Log(SoundEngine.class, "playSound", "starting");
            }
            if (mp != null) {
                mp.start();
            }
            // The volume is applied after start. A null soundsVolume leaves the player's current
            // volume as it is.
            if (soundsVolume != null) {
                mp.setVolume(soundsVolume, soundsVolume);
            }
            if (Logger.LOG) {
                Logger.Log(SoundEngine.class, "playSound", "loop:" + loop);
            }
            // Only loop == 1 turns looping on. Any other value leaves the player's looping setting
            // unchanged, so a reused player that was looping keeps looping.
            if (loop == 1) {
                mp.setLooping(true);
            }

        } catch (final Exception e) {
            if (Logger.LOG) {
                Logger.report(SoundEngine.class, "playSound", e);
            }
            BugHandler.sendException(new Exception("Handled:" + e.getMessage(), e));
        }
    }

    /**
     * Pauses every pool stream and blocks new effects until resumeSound clears isPaused.
     */
    public void pauseEffects() {
        try {
            synchronized (this) {
                isPaused = true;
            }
            sp.autoPause();
        } catch (final Exception e) {
            e.printStackTrace();
            BugHandler.sendException(e);
        }

    }

    /**
     * Pauses only the players that are playing and records their keys, so resumeSound will not
     * start sounds that were idle.
     */
    public void pauseSound() {
        try {
            synchronized (pausedSounds) {
                synchronized (soundsMap) {
                    MediaPlayer mp;
                    Entry<Integer, MediaPlayer> entry;
                    Integer key;
                    final Set<Entry<Integer, MediaPlayer>> entrySet = soundsMap
                            .entrySet();
                    for (final Iterator<Entry<Integer, MediaPlayer>> iterator = entrySet
                            .iterator(); iterator.hasNext(); ) {
                        entry = iterator.next();
                        mp = entry.getValue();
                        if (mp != null) {
                            if (mp.isPlaying()) {
                                mp.pause();
                                key = entry.getKey();
                                pausedSounds.add(key);
                            }
                        }
                    }

                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
            BugHandler.sendException(e);
        }
    }

    /**
     * Restarts each recorded player that is still in soundsMap and not already playing, then
     * clears the record and resumes the pool. This is the only place isPaused is cleared.
     */
    public void resumeSound() {
        try {
            synchronized (this) {
                isPaused = false;
            }
            synchronized (pausedSounds) {

                synchronized (soundsMap) {
                    Integer id;
                    MediaPlayer mp;
                    for (final Iterator<Integer> iterator1 = pausedSounds
                            .iterator(); iterator1.hasNext(); ) {
                        id = iterator1.next();
                        mp = soundsMap.get(id);
                        if (mp != null) {

                            if (!mp.isPlaying()) {
                                mp.start();
                            }
                        }

                    }
                    pausedSounds.clear();
                }
            }
            sp.autoResume();
        } catch (final Exception e) {
            e.printStackTrace();
            BugHandler.sendException(new Exception("Handled:" + e.getMessage(), e));
        }
    }

    /**
     * Stops each playing player and prepares it again so a later start works. A failed prepare is
     * reported and the loop goes on. Players that are currently paused are neither stopped nor
     * removed from pausedSounds.
     */
    public void stopSound() {
        try {
            synchronized (pausedSounds) {
                synchronized (soundsMap) {
                    MediaPlayer mp;
                    Entry<Integer, MediaPlayer> entry;
                    Integer key;
                    final Set<Entry<Integer, MediaPlayer>> entrySet = soundsMap
                            .entrySet();
                    for (final Iterator<Entry<Integer, MediaPlayer>> iterator = entrySet
                            .iterator(); iterator.hasNext(); ) {
                        entry = iterator.next();
                        mp = entry.getValue();
                        if (mp != null) {
                            if (mp.isPlaying()) {
                                mp.stop();
                                try {
                                    mp.prepare();
                                } catch (final Exception e) {
                                    BugHandler.sendException(new Exception("Handled", e));
                                }
                                key = entry.getKey();
                                pausedSounds.remove(key);
                            }
                        }
                    }

                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
            BugHandler.sendException(e);
        }
    }

    /**
     * Pauses one player without adding it to pausedSounds, so resumeSound will not restart it.
     */
    public void pauseSound(final int resId) {
        try {
            MediaPlayer mp;
            synchronized (soundsMap) {
                mp = soundsMap.get(resId);
                if (mp == null) {
                    return;
                }
            }
            if (mp.isPlaying()) {
                mp.pause();
            }

        } catch (final Exception e) {
            e.printStackTrace();
            BugHandler.sendException(e);
        }
    }

    /**
     * Sets one player's volume directly without storing it. A later setSoundVolume, or playSound
     * with soundsVolume set, overwrites it.
     */
    public void setGain(final int resId, final float gain) {
        try {
            MediaPlayer mp;
            synchronized (soundsMap) {
                mp = soundsMap.get(resId);
                if (mp == null) {
                    return;
                }
            }
            mp.setVolume(gain, gain);

        } catch (final Exception e) {
            e.printStackTrace();
            BugHandler.sendException(e);
        }
    }

    /**
     * Removes resId from pausedSounds so resumeSound skips it. A playing player is paused and
     * rewound with seekTo(0) rather than stopped, so it stays prepared for the next start.
     */
    public void stopSound(final int resId) {
        try {
            MediaPlayer mp;
            synchronized (pausedSounds) {
                synchronized (soundsMap) {
                    mp = soundsMap.get(resId);
                    pausedSounds.remove(resId);

                    if (mp == null) {
                        return;
                    }
                }
            }

            if (Logger.LOG) {
                Logger.Log(SoundEngine.class, "stopSound", "" + resId);
            }

            if (mp.isPlaying()) {
                mp.pause();
                mp.seekTo(0);
            }

        } catch (final Exception e) {
            e.printStackTrace();
            BugHandler.sendException(e);
        }
    }

    /**
     * Releases the player and drops its key from both collections. The next playSound for resId
     * creates a new player.
     */
    public void realesSound(final int resId) {
        synchronized (pausedSounds) {
            synchronized (soundsMap) {
                pausedSounds.remove(resId);
                final MediaPlayer mp = soundsMap.get(resId);
                if (mp != null) {
                    mp.release();
                    soundsMap.remove(resId);
                }
            }
        }
    }

    /**
     * Releases every cached player, then empties both collections, so later plays recreate players
     * from resource ids.
     */
    public void realesAllSounds() {
        for (final MediaPlayer mp : soundsMap.values()) {
            mp.release();
        }
        soundsMap.clear();
        pausedSounds.clear();
    }

    // ////////////////// ........ COMMON ........ /////////////////

    public void realesAllEffects() {
        // Releasing the pool frees all loaded effects, so a new pool with the same settings takes
        // its place. The sound ids in effectsMap belonged to the old pool and are dropped, and so
        // are the recorded stream ids.
        synchronized (effectsMap) {
            sp.release();
            sp = new SoundPool(5, STREAM, 0);
            effectsMap.clear();
        }
        playingStreamIDs.clear();
    }
}

package com.garroTo.client.audio.fmod;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.List;

/**
 * Core JNA FMOD API Bridge definition for FMOD Core Sound engine.
 * Corresponds strictly to the native binary exports of fmod.dll or fmod_x64.dll.
 */
public interface FModEngine extends Library {

    // ==================================================================================
    // CONSTANTS & MODES
    // ==================================================================================
    int FMOD_OK = 0;
    /**
     * JNA binds each method of this interface to the native export with the same name, so names
     * must match exactly. Mode flags are single bits combined with |, and their values must match
     * the headers of the loaded library. FMOD_DEFAULT is zero, so adding it to a mask changes
     * nothing.
     */
    int FMOD_DEFAULT = 0x00000000;
    /**
     * LOOP_OFF and LOOP_NORMAL are alternatives, and the audio engine ORs in exactly one of them.
     */
    int FMOD_LOOP_OFF = 0x00000001;
    int FMOD_LOOP_NORMAL = 0x00000002;
    /**
     * 2D and 3D are alternatives, and the audio engine picks one per sound.
     */
    int FMOD_2D = 0x00000008;
    int FMOD_3D = 0x00000010;
    int FMOD_3D_WORLDRELATIVE = 0x00080000;
    int FMOD_3D_INVERSEROLLOFF = 0x00100000;
    /**
     * With linear rolloff, volume falls from full at the channel's minimum distance to silent at
     * its maximum distance.
     */
    int FMOD_3D_LINEARROLLOFF = 0x00200000;
    /**
     * Zero, so a sample rather than a stream is what FMOD_System_CreateSound produces when no
     * stream flag is set.
     */
    int FMOD_CREATESAMPLE = 0x00000000;
    int FMOD_CREATESTREAM = 0x00000080;

    // System initialization flags
    int FMOD_INIT_NORMAL = 0x00000000;
    /**
     * Flags for FMOD_System_Init, also combined with |.
     */
    int FMOD_INIT_3D_RIGHTHANDED = 0x00000004;

    // Time units
    int FMOD_TIMEUNIT_MS = 0x00000001;
    /**
     * Time unit codes tell SetPosition and GetPosition how to read the position. The audio engine
     * uses milliseconds only. Unsigned native positions arrive in a Java int and would read as
     * negative above Integer.MAX_VALUE.
     */
    int FMOD_TIMEUNIT_PCM = 0x00000002;

    // ==================================================================================
    // STRUCTURES
    // ==================================================================================

    @Structure.FieldOrder({"x", "y", "z"})
    public static class FMOD_VECTOR extends Structure {
        // Three consecutive floats in this order, matching the native x, y, z layout. JNA passes a
        // Structure parameter as a pointer, which matches const FMOD_VECTOR *.
        public float x;
        public float y;
        public float z;

        // JNA needs a public no-argument constructor to create instances itself.
        public FMOD_VECTOR() {
            super();
        }

        public FMOD_VECTOR(float x, float y, float z) {
            super();
            this.x = x;
            this.y = y;
            this.z = z;
        }

        // Must list the same order as the FieldOrder annotation above.
        @Override
        protected List<String> getFieldOrder() {
            return List.of("x", "y", "z");
        }
    }

    // ==================================================================================
    // SYSTEM FUNCTIONS
    // ==================================================================================

    /**
     * FMOD_System_Create(FMOD_SYSTEM **system, unsigned int headerversion)
     */
    int FMOD_System_Create(PointerByReference system, int headerversion);

    /**
     * FMOD_System_Init(FMOD_SYSTEM *system, int maxchannels, FMOD_INITFLAGS flags, void *extradriverdata)
     */
    int FMOD_System_Init(Pointer system, int maxchannels, int flags, Pointer extradriverdata);

    /**
     * FMOD_System_Close(FMOD_SYSTEM *system)
     */
    int FMOD_System_Close(Pointer system);

    /**
     * FMOD_System_Release(FMOD_SYSTEM *system)
     */
    int FMOD_System_Release(Pointer system);

    /**
     * FMOD_System_Update(FMOD_SYSTEM *system)
     */
    int FMOD_System_Update(Pointer system);

    /**
     * FMOD_System_Set3DListenerAttributes(FMOD_SYSTEM *system, int listener, const FMOD_VECTOR *pos, const FMOD_VECTOR *vel, const FMOD_VECTOR *forward, const FMOD_VECTOR *up)
     */
    int FMOD_System_Set3DListenerAttributes(Pointer system, int listener, FMOD_VECTOR pos, FMOD_VECTOR vel, FMOD_VECTOR forward, FMOD_VECTOR up);

    /**
     * FMOD_System_CreateSound(FMOD_SYSTEM *system, const char *name_or_data, FMOD_MODE mode, FMOD_CREATESOUNDEXINFO *exinfo, FMOD_SOUND **sound)
     */
    int FMOD_System_CreateSound(Pointer system, String nameOrData, int mode, Pointer exinfo, PointerByReference sound);

    /**
     * FMOD_System_CreateStream(FMOD_SYSTEM *system, const char *name_or_data, FMOD_MODE mode, FMOD_CREATESOUNDEXINFO *exinfo, FMOD_SOUND **sound)
     */
    int FMOD_System_CreateStream(Pointer system, String nameOrData, int mode, Pointer exinfo, PointerByReference sound);

    /**
     * FMOD_System_PlaySound(FMOD_SYSTEM *system, FMOD_SOUND *sound, FMOD_CHANNELGROUP *channelgroup, bool paused, FMOD_CHANNEL **channel)
     */
    int FMOD_System_PlaySound(Pointer system, Pointer sound, Pointer channelgroup, boolean paused, PointerByReference channel);

    // ==================================================================================
    // SOUND FUNCTIONS
    // ==================================================================================

    /**
     * FMOD_Sound_Release(FMOD_SOUND *sound)
     */
    int FMOD_Sound_Release(Pointer sound);

    /**
     * FMOD_Sound_GetLength(FMOD_SOUND *sound, unsigned int *length, FMOD_TIMEUNIT lengthtype)
     */
    int FMOD_Sound_GetLength(Pointer sound, IntByReference length, int lengthtype);

    // ==================================================================================
    // CHANNEL FUNCTIONS
    // ==================================================================================

    /**
     * FMOD_Channel_Stop(FMOD_CHANNEL *channel)
     */
    int FMOD_Channel_Stop(Pointer channel);

    /**
     * FMOD_Channel_SetPaused(FMOD_CHANNEL *channel, bool paused)
     */
    int FMOD_Channel_SetPaused(Pointer channel, boolean paused);

    /**
     * FMOD_Channel_GetPaused(FMOD_CHANNEL *channel, FMOD_BOOL *paused)
     */
    int FMOD_Channel_GetPaused(Pointer channel, IntByReference paused);

    /**
     * FMOD_Channel_IsPlaying(FMOD_CHANNEL *channel, FMOD_BOOL *isplaying)
     */
    int FMOD_Channel_IsPlaying(Pointer channel, IntByReference isplaying);

    /**
     * FMOD_Channel_SetVolume(FMOD_CHANNEL *channel, float volume)
     */
    int FMOD_Channel_SetVolume(Pointer channel, float volume);

    /**
     * FMOD_Channel_SetPitch(FMOD_CHANNEL *channel, float pitch)
     */
    int FMOD_Channel_SetPitch(Pointer channel, float pitch);

    /**
     * FMOD_Channel_Set3DAttributes(FMOD_CHANNEL *channel, const FMOD_VECTOR *pos, const FMOD_VECTOR *vel)
     */
    int FMOD_Channel_Set3DAttributes(Pointer channel, FMOD_VECTOR pos, FMOD_VECTOR vel);

    /**
     * FMOD_Channel_Set3DMinMaxDistance(FMOD_CHANNEL *channel, float mindistance, float maxdistance)
     */
    int FMOD_Channel_Set3DMinMaxDistance(Pointer channel, float mindistance, float maxdistance);

    /**
     * FMOD_Channel_SetPosition(FMOD_CHANNEL *channel, unsigned int position, FMOD_TIMEUNIT postype)
     */
    int FMOD_Channel_SetPosition(Pointer channel, int position, int postype);

    /**
     * FMOD_Channel_GetPosition(FMOD_CHANNEL *channel, unsigned int *position, FMOD_TIMEUNIT postype)
     */
    int FMOD_Channel_GetPosition(Pointer channel, IntByReference position, int postype);

    /**
     * FMOD_Channel_SetMode(FMOD_CHANNEL *channel, FMOD_MODE mode)
     */
    int FMOD_Channel_SetMode(Pointer channel, int mode);

    /**
     * FMOD_Channel_SetLoopCount(FMOD_CHANNEL *channel, int loopcount)
     */
    int FMOD_Channel_SetLoopCount(Pointer channel, int loopcount);
}

/*
 * Stand-in for the FMOD Core native library (outside code that no registry serves and these
 * machines lack). It exports the FMOD_* functions that FModEngine declares, with the argument
 * layouts JNA passes (Java booleans arrive as int), and keeps the state the mod reads back: a
 * system; sounds made from a file path; channels with paused, volume, pitch, loop count, mode,
 * 3D attributes and a position in milliseconds that FMOD_System_Update advances by elapsed time.
 * A channel stops at its sound's end (a WAV's length is read from its header) unless it loops;
 * where no length can be read it plays until stopped. It prints one line when a channel starts
 * and when it stops. No audio is output.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FMOD_OK 0
#define FMOD_ERR_FILE_NOTFOUND 18
#define FMOD_ERR_INVALID_HANDLE 30
#define FMOD_ERR_INVALID_PARAM 31
#define FMOD_LOOP_NORMAL 0x00000002
#define FMOD_TIMEUNIT_MS 0x00000001

typedef struct { float x, y, z; } FMOD_VECTOR;

typedef struct {
    char *path;
    int has_length;
    unsigned int length_ms;
} Sound;

typedef struct Channel {
    Sound *sound;
    int paused, playing, started, loopcount, mode;
    float volume, pitch, min_distance, max_distance;
    FMOD_VECTOR pos, vel;
    double position_ms, last;
    struct Channel *next;
} Channel;

typedef struct {
    int initialized;
    Channel *channels;
    FMOD_VECTOR listener_pos, listener_vel, listener_forward, listener_up;
} System;

int FMOD_Channel_SetPaused(Channel *c, int paused);

static double now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

static unsigned int read_u32(const unsigned char *b) { return b[0] | b[1] << 8 | b[2] << 16 | (unsigned int) b[3] << 24; }

/* A WAV file's length from its fmt chunk's byte rate and its data chunk's size. */
static int wav_length_ms(FILE *f, unsigned int *out) {
    unsigned char head[12], chunk[8], fmt[16];
    unsigned int byte_rate = 0;
    if (fread(head, 1, 12, f) != 12 || memcmp(head, "RIFF", 4) || memcmp(head + 8, "WAVE", 4)) return 0;
    while (fread(chunk, 1, 8, f) == 8) {
        unsigned int size = read_u32(chunk + 4);
        if (!memcmp(chunk, "fmt ", 4) && size >= 16) {
            if (fread(fmt, 1, 16, f) != 16) return 0;
            byte_rate = read_u32(fmt + 8);
            size -= 16;
        } else if (!memcmp(chunk, "data", 4)) {
            if (byte_rate == 0) return 0;
            *out = (unsigned int) ((unsigned long long) size * 1000 / byte_rate);
            return 1;
        }
        if (fseek(f, size + (size & 1), SEEK_CUR)) return 0;
    }
    return 0;
}

static void stop_channel(Channel *c) {
    if (!c->playing) return;
    c->playing = 0;
    if (c->started) printf("[FMOD] stopped %s\n", c->sound->path);
    fflush(stdout);
}

/* Moves a channel on by the time since it was last advanced. */
static void advance(Channel *c, double t) {
    if (!c->playing || c->paused) return;
    c->position_ms += (t - c->last) * c->pitch;
    c->last = t;
    if (!c->sound->has_length || c->position_ms < c->sound->length_ms) return;
    int loops = (c->mode & FMOD_LOOP_NORMAL) && c->loopcount != 0 && c->sound->length_ms > 0;
    if (loops) {
        while (c->position_ms >= c->sound->length_ms) {
            c->position_ms -= c->sound->length_ms;
            if (c->loopcount > 0 && --c->loopcount == 0) break;
        }
    } else {
        c->position_ms = c->sound->length_ms;
        stop_channel(c);
    }
}

int FMOD_System_Create(System **system, int headerversion) {
    if (!system) return FMOD_ERR_INVALID_PARAM;
    *system = calloc(1, sizeof(System));
    return FMOD_OK;
}

int FMOD_System_Init(System *system, int maxchannels, int flags, void *extradriverdata) {
    if (!system) return FMOD_ERR_INVALID_HANDLE;
    system->initialized = 1;
    return FMOD_OK;
}

int FMOD_System_Close(System *system) {
    if (!system) return FMOD_ERR_INVALID_HANDLE;
    for (Channel *c = system->channels; c; c = c->next) stop_channel(c);
    system->initialized = 0;
    return FMOD_OK;
}

int FMOD_System_Release(System *system) {
    if (!system) return FMOD_ERR_INVALID_HANDLE;
    FMOD_System_Close(system);
    for (Channel *c = system->channels, *n; c; c = n) {
        n = c->next;
        free(c);
    }
    free(system);
    return FMOD_OK;
}

int FMOD_System_Update(System *system) {
    if (!system) return FMOD_ERR_INVALID_HANDLE;
    double t = now_ms();
    for (Channel *c = system->channels; c; c = c->next) advance(c, t);
    return FMOD_OK;
}

int FMOD_System_Set3DListenerAttributes(System *system, int listener, const FMOD_VECTOR *pos, const FMOD_VECTOR *vel,
                                        const FMOD_VECTOR *forward, const FMOD_VECTOR *up) {
    if (!system) return FMOD_ERR_INVALID_HANDLE;
    if (pos) system->listener_pos = *pos;
    if (vel) system->listener_vel = *vel;
    if (forward) system->listener_forward = *forward;
    if (up) system->listener_up = *up;
    return FMOD_OK;
}

int FMOD_System_CreateSound(System *system, const char *name, int mode, void *exinfo, Sound **sound) {
    if (!system || !name || !sound) return FMOD_ERR_INVALID_PARAM;
    FILE *f = fopen(name, "rb");
    if (!f) return FMOD_ERR_FILE_NOTFOUND;
    Sound *s = calloc(1, sizeof(Sound));
    s->path = strdup(name);
    s->has_length = wav_length_ms(f, &s->length_ms);
    fclose(f);
    *sound = s;
    return FMOD_OK;
}

int FMOD_System_CreateStream(System *system, const char *name, int mode, void *exinfo, Sound **sound) {
    return FMOD_System_CreateSound(system, name, mode, exinfo, sound);
}

int FMOD_System_PlaySound(System *system, Sound *sound, void *channelgroup, int paused, Channel **channel) {
    if (!system || !sound || !channel) return FMOD_ERR_INVALID_PARAM;
    Channel *c = calloc(1, sizeof(Channel));
    c->sound = sound;
    c->volume = 1.0f;
    c->pitch = 1.0f;
    c->loopcount = -1;
    c->playing = 1;
    c->paused = 1;
    c->next = system->channels;
    system->channels = c;
    *channel = c;
    if (!paused) return FMOD_Channel_SetPaused(c, 0);
    return FMOD_OK;
}

int FMOD_Sound_Release(Sound *sound) {
    if (!sound) return FMOD_ERR_INVALID_HANDLE;
    return FMOD_OK;
}

int FMOD_Sound_GetLength(Sound *sound, unsigned int *length, int lengthtype) {
    if (!sound || !length) return FMOD_ERR_INVALID_PARAM;
    *length = sound->has_length ? sound->length_ms : 0xFFFFFFFFu;
    return FMOD_OK;
}

int FMOD_Channel_Stop(Channel *c) {
    if (!c) return FMOD_ERR_INVALID_HANDLE;
    stop_channel(c);
    return FMOD_OK;
}

int FMOD_Channel_SetPaused(Channel *c, int paused) {
    if (!c) return FMOD_ERR_INVALID_HANDLE;
    if (!c->playing) return FMOD_ERR_INVALID_HANDLE;
    double t = now_ms();
    advance(c, t);
    c->paused = paused != 0;
    c->last = t;
    if (!c->paused && !c->started) {
        c->started = 1;
        printf("[FMOD] playing %s\n", c->sound->path);
        fflush(stdout);
    }
    return FMOD_OK;
}

int FMOD_Channel_GetPaused(Channel *c, int *paused) {
    if (!c || !paused) return FMOD_ERR_INVALID_PARAM;
    *paused = c->paused;
    return FMOD_OK;
}

int FMOD_Channel_IsPlaying(Channel *c, int *isplaying) {
    if (!c || !isplaying) return FMOD_ERR_INVALID_PARAM;
    *isplaying = c->playing;
    return FMOD_OK;
}

int FMOD_Channel_SetVolume(Channel *c, float volume) {
    if (!c) return FMOD_ERR_INVALID_HANDLE;
    c->volume = volume;
    return FMOD_OK;
}

int FMOD_Channel_SetPitch(Channel *c, float pitch) {
    if (!c) return FMOD_ERR_INVALID_HANDLE;
    advance(c, now_ms());
    c->pitch = pitch;
    return FMOD_OK;
}

int FMOD_Channel_Set3DAttributes(Channel *c, const FMOD_VECTOR *pos, const FMOD_VECTOR *vel) {
    if (!c) return FMOD_ERR_INVALID_HANDLE;
    if (pos) c->pos = *pos;
    if (vel) c->vel = *vel;
    return FMOD_OK;
}

int FMOD_Channel_Set3DMinMaxDistance(Channel *c, float mindistance, float maxdistance) {
    if (!c) return FMOD_ERR_INVALID_HANDLE;
    c->min_distance = mindistance;
    c->max_distance = maxdistance;
    return FMOD_OK;
}

int FMOD_Channel_SetPosition(Channel *c, unsigned int position, int postype) {
    if (!c) return FMOD_ERR_INVALID_HANDLE;
    if (postype != FMOD_TIMEUNIT_MS) return FMOD_ERR_INVALID_PARAM;
    c->position_ms = position;
    c->last = now_ms();
    return FMOD_OK;
}

int FMOD_Channel_GetPosition(Channel *c, unsigned int *position, int postype) {
    if (!c || !position || postype != FMOD_TIMEUNIT_MS) return FMOD_ERR_INVALID_PARAM;
    *position = (unsigned int) c->position_ms;
    return FMOD_OK;
}

int FMOD_Channel_SetMode(Channel *c, int mode) {
    if (!c) return FMOD_ERR_INVALID_HANDLE;
    c->mode = mode;
    return FMOD_OK;
}

int FMOD_Channel_SetLoopCount(Channel *c, int loopcount) {
    if (!c) return FMOD_ERR_INVALID_HANDLE;
    c->loopcount = loopcount;
    return FMOD_OK;
}

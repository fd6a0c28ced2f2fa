// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    // ambient/visible only change how the host shows the effect; not kept here.
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    // One game tick for the entity holding the effect: counts the duration down (-1 never ends).
    // Returns false once the effect has run out and should be removed.
    public boolean tick() {
        // Only counts down; Minecraft's tick also applies the effect to the entity.
        if (duration == INFINITE_DURATION)
            return true;
        if (duration > 0)
            duration--;
        return duration > 0;
    }

    @Override
    public String toString() {
        return effect.unwrapKey().map(k -> k.location().toString()).orElse("effect") + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}

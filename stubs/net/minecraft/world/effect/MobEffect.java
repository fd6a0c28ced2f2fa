// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect.
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;
    private final boolean instantenous;

    // Instantaneous effects (instant damage/health) act once when applied instead of over a duration.
    public MobEffect(MobEffectCategory category, boolean instantenous) {
        this.category = category;
        this.instantenous = instantenous;
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    public boolean isBeneficial() {
        return category == MobEffectCategory.BENEFICIAL;
    }

    public boolean isInstantenous() {
        return instantenous;
    }
}

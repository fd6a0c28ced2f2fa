// Stand-in for NeoForge's net.neoforged.api.distmarker.OnlyIn.
package net.neoforged.api.distmarker;

public @interface OnlyIn {
    Dist value();
}

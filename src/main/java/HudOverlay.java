// SKELETON: signatures only, bodies to be written.
public final class HudOverlay {
}

// The HUD layer GameState.init creates; it holds nothing.
public final class HudOverlay {
}

// A group of frames, as FrameTableLoader reads them.
public final class FrameGroup {
}

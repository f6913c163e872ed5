package solranex.animation;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Keeps the controls dialog beside the render window when the window moves or is resized.
 */
final class RenderWindowListener extends ComponentAdapter {
  private ModelRenderer renderer;

  RenderWindowListener(ModelRenderer renderer) {
    this.renderer = renderer;
  }

  /**
   * Moving and resizing both shift the window's edges, so each one repositions the dialog.
   */
  @Override
  public final void componentMoved(ComponentEvent event) {
    this.renderer.repositionProps();
  }

  @Override
  public final void componentResized(ComponentEvent event) {
    this.renderer.repositionProps();
  }
}

/*
 * Binds CheckinActivity's views by id into its fields and wires their click handlers, and unbind
 * undoes both. The constructor fills every target field and keeps its own references to the four
 * clickable views. unbind needs those references to remove the listeners after the target's fields
 * have been nulled, and it can run only once.
 */
package es.norrevia.hotelvip;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import es.norrevia.senatorbanus.R;

public class CheckinActivity_ViewBinding implements Unbinder {
  private CheckinActivity target;

  /**
   * Raw views kept only so unbind can detach their listeners.
   */
  private View sendbtn;

  private View image1container;

  private View image2container;

  private View image3container;

  public CheckinActivity_ViewBinding(final CheckinActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing from the layout. The description string names
    // the field and method in that error.
    view = Utils.findRequiredView(source, R.id.sendbtn, "field 'sendbtn' and method 'validateDocuments'");
    target.sendbtn = Utils.castView(view, R.id.sendbtn, "field 'sendbtn'", Button.class);
    sendbtn = view;
    // DebouncingOnClickListener suppresses rapid repeated taps, so one burst of clicks starts
    // validateDocuments once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.validateDocuments();
      }
    });
    target.mainv = Utils.findRequiredViewAsType(source, R.id.mainv, "field 'mainv'", LinearLayout.class);
    // The three image containers share showImageCapture and pass the clicked view, which lets the
    // handler tell which slot was tapped.
    view = Utils.findRequiredView(source, R.id.image1container, "field 'image1container' and method 'showImageCapture'");
    target.image1container = Utils.castView(view, R.id.image1container, "field 'image1container'", ConstraintLayout.class);
    image1container = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showImageCapture(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.image2container, "field 'image2container' and method 'showImageCapture'");
    target.image2container = Utils.castView(view, R.id.image2container, "field 'image2container'", ConstraintLayout.class);
    image2container = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showImageCapture(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.image3container, "field 'image3container' and method 'showImageCapture'");
    target.image3container = Utils.castView(view, R.id.image3container, "field 'image3container'", ConstraintLayout.class);
    image3container = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.showImageCapture(clickedView);
      }
    });
    // The remaining views have no handlers, so they are only looked up and cast to their field
    // types.
    target.webview = Utils.findRequiredViewAsType(source, R.id.webview, "field 'webview'", WebView.class);
    target.waitpb = Utils.findRequiredViewAsType(source, R.id.waitpb, "field 'waitpb'", ProgressBar.class);
    target.image1iv = Utils.findRequiredViewAsType(source, R.id.image1iv, "field 'image1iv'", ImageView.class);
    target.image2iv = Utils.findRequiredViewAsType(source, R.id.image2iv, "field 'image2iv'", ImageView.class);
    target.image3iv = Utils.findRequiredViewAsType(source, R.id.image3iv, "field 'image3iv'", ImageView.class);
    target.background = Utils.findRequiredViewAsType(source, R.id.background, "field 'background'", ImageView.class);
    target.image2Txt = Utils.findRequiredViewAsType(source, R.id.image2_txt, "field 'image2Txt'", TextView.class);
  }

  @Override
  public void unbind() {
    CheckinActivity target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The target's fields are cleared first. The listeners are then removed through the views kept
    // in this binding.
    target.sendbtn = null;
    target.mainv = null;
    target.image1container = null;
    target.image2container = null;
    target.image3container = null;
    target.webview = null;
    target.waitpb = null;
    target.image1iv = null;
    target.image2iv = null;
    target.image3iv = null;
    target.background = null;
    target.image2Txt = null;

    sendbtn.setOnClickListener(null);
    sendbtn = null;
    image1container.setOnClickListener(null);
    image1container = null;
    image2container.setOnClickListener(null);
    image2container = null;
    image3container.setOnClickListener(null);
    image3container = null;
  }
}

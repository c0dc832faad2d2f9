/*
 * Holds typed references to the views of the activity_main layout, so callers can reach each view
 * without their own findViewById calls. An instance is obtained through one of the inflate
 * methods, which build the view tree from R.layout.activity_main, or through bind when the tree
 * already exists. Both inflate paths end in bind. bind looks up every required child id under the
 * root and calls the private constructor only when all of them are present, storing each view in a
 * public final field. getRoot hands back the ScrollView at the top of the tree, and a single
 * missing id aborts binding with a NullPointerException that names it.
 */
package com.zenrilor.smsforwarder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.zenrilor.smsforwarder.R;

/**
 * Once built, an instance never changes: every field is assigned exactly once in the constructor,
 * and none can be null, because bind refuses to construct an instance unless every lookup
 * succeeded. The instance holds strong references to all bound views, so the whole tree stays
 * reachable for as long as the binding itself is referenced.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The top view of the layout, kept private and exposed only through getRoot. bind casts the
   * passed root to ScrollView, so a layout whose top element has another class fails there with
   * ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field below is the child view whose R.id name matches the field name. The declared
   * type is the type bind assigns the lookup result to, so changing a view's class in the layout
   * without changing the type here shows up as a ClassCastException during bind.
   */
  @NonNull
  public final LinearLayout alertRow;

  @NonNull
  public final LinearLayout allSetNote;

  @NonNull
  public final MaterialButton autoStartButton;

  @NonNull
  public final MaterialButton batteryFixButton;

  @NonNull
  public final TextView batteryPill;

  @NonNull
  public final LinearLayout codeEntry;

  @NonNull
  public final LinearLayout detailsCard;

  @NonNull
  public final TextView footerNote;

  @NonNull
  public final FrameLayout heroBadge;

  @NonNull
  public final ImageView heroIcon;

  @NonNull
  public final TextView heroSubtitle;

  @NonNull
  public final TextView heroTitle;

  @NonNull
  public final TextView lastValue;

  /**
   * Declared as plain View, so only base View operations such as visibility or background are
   * available on it without a cast.
   */
  @NonNull
  public final View liveDot;

  @NonNull
  public final LinearLayout liveRow;

  @NonNull
  public final TextView notNowLink;

  @NonNull
  public final MaterialButton notifFix;

  @NonNull
  public final TextView notifPill;

  /**
   * The only EditText in the binding; its getText returns an Editable, not a String, so callers
   * convert it before comparing or storing the entered text.
   */
  @NonNull
  public final EditText pairCode;

  @NonNull
  public final TextView pairError;

  @NonNull
  public final MaterialButton pairSubmit;

  @NonNull
  public final TextView pairedValue;

  @NonNull
  public final MaterialButton pauseButton;

  /**
   * A SwitchMaterial, so its on or off state is read with isChecked and observed with
   * setOnCheckedChangeListener, both inherited from CompoundButton.
   */
  @NonNull
  public final SwitchMaterial paymentAlert;

  @NonNull
  public final MaterialButton primaryButton;

  /**
   * Typed as TextView rather than MaterialButton, so MaterialButton styling calls are not
   * available on it; click handling still works through View.setOnClickListener.
   */
  @NonNull
  public final TextView setShopButton;

  @NonNull
  public final LinearLayout setupCard;

  @NonNull
  public final TextView setupInfo;

  /**
   * A ProgressBar, whose setProgress clamps values into the bar's range, so a value above getMax
   * is shown as full rather than rejected.
   */
  @NonNull
  public final ProgressBar setupProgress;

  @NonNull
  public final TextView setupStepLabel;

  @NonNull
  public final TextView setupSubtitle;

  @NonNull
  public final TextView setupTitle;

  @NonNull
  public final MaterialButton smsAllowButton;

  @NonNull
  public final TextView smsDeniedNote;

  @NonNull
  public final TextView smsPill;

  @NonNull
  public final TextView smsReason;

  @NonNull
  public final LinearLayout statusHero;

  @NonNull
  public final LinearLayout step1;

  @NonNull
  public final MaterialButton step1Action;

  @NonNull
  public final TextView step1Hint;

  @NonNull
  public final TextView step1Mark;

  @NonNull
  public final TextView step1Status;

  @NonNull
  public final TextView step1Title;

  @NonNull
  public final LinearLayout step2;

  @NonNull
  public final MaterialButton step2Action;

  @NonNull
  public final MaterialButton step2Allow;

  @NonNull
  public final TextView step2Hint;

  @NonNull
  public final TextView step2Mark;

  @NonNull
  public final TextView step2NotNow;

  @NonNull
  public final TextView step2Status;

  @NonNull
  public final TextView step2Title;

  @NonNull
  public final LinearLayout step3;

  @NonNull
  public final MaterialButton step3Action;

  @NonNull
  public final TextView step3Hint;

  @NonNull
  public final TextView step3Mark;

  @NonNull
  public final TextView step3Status;

  @NonNull
  public final TextView step3Title;

  @NonNull
  public final LinearLayout step4;

  @NonNull
  public final MaterialButton step4Action;

  @NonNull
  public final TextView step4Help;

  @NonNull
  public final TextView step4Hint;

  @NonNull
  public final TextView step4Link;

  @NonNull
  public final TextView step4Mark;

  @NonNull
  public final TextView step4Status;

  @NonNull
  public final TextView step4Title;

  @NonNull
  public final MaterialButton testButton;

  @NonNull
  public final TextView testChip;

  @NonNull
  public final MaterialButton turnOnButton;

  @NonNull
  public final MaterialButton unbindButton;

  /**
   * Private, so the only way to get an instance is through bind, which guarantees that every
   * argument is non-null. The argument order must match the call at the end of bind exactly. Many
   * parameters share a type, so a swapped pair would still compile and quietly bind the wrong
   * views to the fields.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull LinearLayout alertRow,
      @NonNull LinearLayout allSetNote, @NonNull MaterialButton autoStartButton,
      @NonNull MaterialButton batteryFixButton, @NonNull TextView batteryPill,
      @NonNull LinearLayout codeEntry, @NonNull LinearLayout detailsCard,
      @NonNull TextView footerNote, @NonNull FrameLayout heroBadge, @NonNull ImageView heroIcon,
      @NonNull TextView heroSubtitle, @NonNull TextView heroTitle, @NonNull TextView lastValue,
      @NonNull View liveDot, @NonNull LinearLayout liveRow, @NonNull TextView notNowLink,
      @NonNull MaterialButton notifFix, @NonNull TextView notifPill, @NonNull EditText pairCode,
      @NonNull TextView pairError, @NonNull MaterialButton pairSubmit,
      @NonNull TextView pairedValue, @NonNull MaterialButton pauseButton,
      @NonNull SwitchMaterial paymentAlert, @NonNull MaterialButton primaryButton,
      @NonNull TextView setShopButton, @NonNull LinearLayout setupCard,
      @NonNull TextView setupInfo, @NonNull ProgressBar setupProgress,
      @NonNull TextView setupStepLabel, @NonNull TextView setupSubtitle,
      @NonNull TextView setupTitle, @NonNull MaterialButton smsAllowButton,
      @NonNull TextView smsDeniedNote, @NonNull TextView smsPill, @NonNull TextView smsReason,
      @NonNull LinearLayout statusHero, @NonNull LinearLayout step1,
      @NonNull MaterialButton step1Action, @NonNull TextView step1Hint,
      @NonNull TextView step1Mark, @NonNull TextView step1Status, @NonNull TextView step1Title,
      @NonNull LinearLayout step2, @NonNull MaterialButton step2Action,
      @NonNull MaterialButton step2Allow, @NonNull TextView step2Hint,
      @NonNull TextView step2Mark, @NonNull TextView step2NotNow,
      @NonNull TextView step2Status, @NonNull TextView step2Title, @NonNull LinearLayout step3,
      @NonNull MaterialButton step3Action, @NonNull TextView step3Hint,
      @NonNull TextView step3Mark, @NonNull TextView step3Status, @NonNull TextView step3Title,
      @NonNull LinearLayout step4, @NonNull MaterialButton step4Action,
      @NonNull TextView step4Help, @NonNull TextView step4Hint, @NonNull TextView step4Link,
      @NonNull TextView step4Mark, @NonNull TextView step4Status, @NonNull TextView step4Title,
      @NonNull MaterialButton testButton, @NonNull TextView testChip,
      @NonNull MaterialButton turnOnButton, @NonNull MaterialButton unbindButton) {
    // Plain assignments with no checks; the non-null guarantee rests entirely on the lookups in
    // bind.
    this.rootView = rootView;
    this.alertRow = alertRow;
    this.allSetNote = allSetNote;
    this.autoStartButton = autoStartButton;
    this.batteryFixButton = batteryFixButton;
    this.batteryPill = batteryPill;
    this.codeEntry = codeEntry;
    this.detailsCard = detailsCard;
    this.footerNote = footerNote;
    this.heroBadge = heroBadge;
    this.heroIcon = heroIcon;
    this.heroSubtitle = heroSubtitle;
    this.heroTitle = heroTitle;
    this.lastValue = lastValue;
    this.liveDot = liveDot;
    this.liveRow = liveRow;
    this.notNowLink = notNowLink;
    this.notifFix = notifFix;
    this.notifPill = notifPill;
    this.pairCode = pairCode;
    this.pairError = pairError;
    this.pairSubmit = pairSubmit;
    this.pairedValue = pairedValue;
    this.pauseButton = pauseButton;
    this.paymentAlert = paymentAlert;
    this.primaryButton = primaryButton;
    this.setShopButton = setShopButton;
    this.setupCard = setupCard;
    this.setupInfo = setupInfo;
    this.setupProgress = setupProgress;
    this.setupStepLabel = setupStepLabel;
    this.setupSubtitle = setupSubtitle;
    this.setupTitle = setupTitle;
    this.smsAllowButton = smsAllowButton;
    this.smsDeniedNote = smsDeniedNote;
    this.smsPill = smsPill;
    this.smsReason = smsReason;
    this.statusHero = statusHero;
    this.step1 = step1;
    this.step1Action = step1Action;
    this.step1Hint = step1Hint;
    this.step1Mark = step1Mark;
    this.step1Status = step1Status;
    this.step1Title = step1Title;
    this.step2 = step2;
    this.step2Action = step2Action;
    this.step2Allow = step2Allow;
    this.step2Hint = step2Hint;
    this.step2Mark = step2Mark;
    this.step2NotNow = step2NotNow;
    this.step2Status = step2Status;
    this.step2Title = step2Title;
    this.step3 = step3;
    this.step3Action = step3Action;
    this.step3Hint = step3Hint;
    this.step3Mark = step3Mark;
    this.step3Status = step3Status;
    this.step3Title = step3Title;
    this.step4 = step4;
    this.step4Action = step4Action;
    this.step4Help = step4Help;
    this.step4Hint = step4Hint;
    this.step4Link = step4Link;
    this.step4Mark = step4Mark;
    this.step4Status = step4Status;
    this.step4Title = step4Title;
    this.testButton = testButton;
    this.testChip = testChip;
    this.turnOnButton = turnOnButton;
    this.unbindButton = unbindButton;
  }

  /**
   * Narrows the ViewBinding return type from View to ScrollView through a covariant override, so
   * callers get ScrollView methods without casting.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    // Always the same object that was passed to bind, not a parent it may have been added to.
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_width and layout_height attributes are not
   * turned into LayoutParams. The returned root is not attached anywhere until the caller adds it
   * to a hierarchy.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, when given, is used during inflation only to build LayoutParams that match its
   * type; attaching is done afterwards with addView. If attachToParent is true, the parent must be
   * non-null, since parent.addView on a null parent throws NullPointerException. Either way the
   * binding is built from the inflated root, never from the parent.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing true here would make inflate return the parent instead of the layout's own top view,
    // and bind would then try to cast the parent to ScrollView. Passing false keeps root pointing
    // at the inflated ScrollView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Appends the root as the last child of parent, using the LayoutParams built from parent
      // during inflation.
      parent.addView(root);
    }
    // bind can still throw after addView has run, leaving the inflated tree attached to parent
    // even though no binding is returned.
    return bind(root);
  }

  /**
   * Works on any view tree built from activity_main, whether it was inflated here or inflated
   * elsewhere and passed in. Success returns from inside the labeled block, and every failure
   * leaves it through a break. Reaching the code after the block therefore always means a view was
   * missing.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be named in the error.
    int id;
    // A labeled block rather than a loop: break missingId jumps straight past its closing brace to
    // the error code, so no lookup after the failed one is attempted.
    missingId: {
      id = R.id.alertRow;
      // findChildViewById searches the descendants of rootView for the id and returns null when
      // none matches. Its generic return type is inferred from the local variable, so a view of
      // another class under this id throws ClassCastException here instead of yielding null.
      LinearLayout alertRow = ViewBindings.findChildViewById(rootView, id);
      if (alertRow == null) {
        break missingId;
      }

      id = R.id.allSetNote;
      LinearLayout allSetNote = ViewBindings.findChildViewById(rootView, id);
      if (allSetNote == null) {
        break missingId;
      }

      id = R.id.autoStartButton;
      MaterialButton autoStartButton = ViewBindings.findChildViewById(rootView, id);
      if (autoStartButton == null) {
        break missingId;
      }

      id = R.id.batteryFixButton;
      MaterialButton batteryFixButton = ViewBindings.findChildViewById(rootView, id);
      if (batteryFixButton == null) {
        break missingId;
      }

      id = R.id.batteryPill;
      TextView batteryPill = ViewBindings.findChildViewById(rootView, id);
      if (batteryPill == null) {
        break missingId;
      }

      id = R.id.codeEntry;
      LinearLayout codeEntry = ViewBindings.findChildViewById(rootView, id);
      if (codeEntry == null) {
        break missingId;
      }

      id = R.id.detailsCard;
      LinearLayout detailsCard = ViewBindings.findChildViewById(rootView, id);
      if (detailsCard == null) {
        break missingId;
      }

      id = R.id.footerNote;
      TextView footerNote = ViewBindings.findChildViewById(rootView, id);
      if (footerNote == null) {
        break missingId;
      }

      id = R.id.heroBadge;
      FrameLayout heroBadge = ViewBindings.findChildViewById(rootView, id);
      if (heroBadge == null) {
        break missingId;
      }

      id = R.id.heroIcon;
      ImageView heroIcon = ViewBindings.findChildViewById(rootView, id);
      if (heroIcon == null) {
        break missingId;
      }

      id = R.id.heroSubtitle;
      TextView heroSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (heroSubtitle == null) {
        break missingId;
      }

      id = R.id.heroTitle;
      TextView heroTitle = ViewBindings.findChildViewById(rootView, id);
      if (heroTitle == null) {
        break missingId;
      }

      id = R.id.lastValue;
      TextView lastValue = ViewBindings.findChildViewById(rootView, id);
      if (lastValue == null) {
        break missingId;
      }

      // Assigned to View, the widest type, so this lookup can fail only because the id is absent,
      // never because of a class mismatch.
      id = R.id.liveDot;
      View liveDot = ViewBindings.findChildViewById(rootView, id);
      if (liveDot == null) {
        break missingId;
      }

      id = R.id.liveRow;
      LinearLayout liveRow = ViewBindings.findChildViewById(rootView, id);
      if (liveRow == null) {
        break missingId;
      }

      id = R.id.notNowLink;
      TextView notNowLink = ViewBindings.findChildViewById(rootView, id);
      if (notNowLink == null) {
        break missingId;
      }

      id = R.id.notifFix;
      MaterialButton notifFix = ViewBindings.findChildViewById(rootView, id);
      if (notifFix == null) {
        break missingId;
      }

      id = R.id.notifPill;
      TextView notifPill = ViewBindings.findChildViewById(rootView, id);
      if (notifPill == null) {
        break missingId;
      }

      id = R.id.pairCode;
      EditText pairCode = ViewBindings.findChildViewById(rootView, id);
      if (pairCode == null) {
        break missingId;
      }

      id = R.id.pairError;
      TextView pairError = ViewBindings.findChildViewById(rootView, id);
      if (pairError == null) {
        break missingId;
      }

      id = R.id.pairSubmit;
      MaterialButton pairSubmit = ViewBindings.findChildViewById(rootView, id);
      if (pairSubmit == null) {
        break missingId;
      }

      id = R.id.pairedValue;
      TextView pairedValue = ViewBindings.findChildViewById(rootView, id);
      if (pairedValue == null) {
        break missingId;
      }

      id = R.id.pauseButton;
      MaterialButton pauseButton = ViewBindings.findChildViewById(rootView, id);
      if (pauseButton == null) {
        break missingId;
      }

      // If the layout declares this id on a plain Switch or another CompoundButton that is not a
      // SwitchMaterial, binding fails here with ClassCastException, not with the missing-view
      // error.
      id = R.id.paymentAlert;
      SwitchMaterial paymentAlert = ViewBindings.findChildViewById(rootView, id);
      if (paymentAlert == null) {
        break missingId;
      }

      id = R.id.primaryButton;
      MaterialButton primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.setShopButton;
      TextView setShopButton = ViewBindings.findChildViewById(rootView, id);
      if (setShopButton == null) {
        break missingId;
      }

      id = R.id.setupCard;
      LinearLayout setupCard = ViewBindings.findChildViewById(rootView, id);
      if (setupCard == null) {
        break missingId;
      }

      id = R.id.setupInfo;
      TextView setupInfo = ViewBindings.findChildViewById(rootView, id);
      if (setupInfo == null) {
        break missingId;
      }

      id = R.id.setupProgress;
      ProgressBar setupProgress = ViewBindings.findChildViewById(rootView, id);
      if (setupProgress == null) {
        break missingId;
      }

      id = R.id.setupStepLabel;
      TextView setupStepLabel = ViewBindings.findChildViewById(rootView, id);
      if (setupStepLabel == null) {
        break missingId;
      }

      id = R.id.setupSubtitle;
      TextView setupSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (setupSubtitle == null) {
        break missingId;
      }

      id = R.id.setupTitle;
      TextView setupTitle = ViewBindings.findChildViewById(rootView, id);
      if (setupTitle == null) {
        break missingId;
      }

      id = R.id.smsAllowButton;
      MaterialButton smsAllowButton = ViewBindings.findChildViewById(rootView, id);
      if (smsAllowButton == null) {
        break missingId;
      }

      id = R.id.smsDeniedNote;
      TextView smsDeniedNote = ViewBindings.findChildViewById(rootView, id);
      if (smsDeniedNote == null) {
        break missingId;
      }

      id = R.id.smsPill;
      TextView smsPill = ViewBindings.findChildViewById(rootView, id);
      if (smsPill == null) {
        break missingId;
      }

      id = R.id.smsReason;
      TextView smsReason = ViewBindings.findChildViewById(rootView, id);
      if (smsReason == null) {
        break missingId;
      }

      id = R.id.statusHero;
      LinearLayout statusHero = ViewBindings.findChildViewById(rootView, id);
      if (statusHero == null) {
        break missingId;
      }

      // Each step group is looked up as its container LinearLayout followed by its parts. Across
      // the whole method, lookups follow the field names in character-code order, with capitals
      // before lowercase, as in notNowLink before notifFix. When several views are absent, only
      // the first in that order is reported.
      id = R.id.step1;
      LinearLayout step1 = ViewBindings.findChildViewById(rootView, id);
      if (step1 == null) {
        break missingId;
      }

      id = R.id.step1Action;
      MaterialButton step1Action = ViewBindings.findChildViewById(rootView, id);
      if (step1Action == null) {
        break missingId;
      }

      id = R.id.step1Hint;
      TextView step1Hint = ViewBindings.findChildViewById(rootView, id);
      if (step1Hint == null) {
        break missingId;
      }

      id = R.id.step1Mark;
      TextView step1Mark = ViewBindings.findChildViewById(rootView, id);
      if (step1Mark == null) {
        break missingId;
      }

      id = R.id.step1Status;
      TextView step1Status = ViewBindings.findChildViewById(rootView, id);
      if (step1Status == null) {
        break missingId;
      }

      id = R.id.step1Title;
      TextView step1Title = ViewBindings.findChildViewById(rootView, id);
      if (step1Title == null) {
        break missingId;
      }

      id = R.id.step2;
      LinearLayout step2 = ViewBindings.findChildViewById(rootView, id);
      if (step2 == null) {
        break missingId;
      }

      // step2 has two more parts than step1 and step3, Allow and NotNow, placed among the others
      // by the same name ordering.
      id = R.id.step2Action;
      MaterialButton step2Action = ViewBindings.findChildViewById(rootView, id);
      if (step2Action == null) {
        break missingId;
      }

      id = R.id.step2Allow;
      MaterialButton step2Allow = ViewBindings.findChildViewById(rootView, id);
      if (step2Allow == null) {
        break missingId;
      }

      id = R.id.step2Hint;
      TextView step2Hint = ViewBindings.findChildViewById(rootView, id);
      if (step2Hint == null) {
        break missingId;
      }

      id = R.id.step2Mark;
      TextView step2Mark = ViewBindings.findChildViewById(rootView, id);
      if (step2Mark == null) {
        break missingId;
      }

      id = R.id.step2NotNow;
      TextView step2NotNow = ViewBindings.findChildViewById(rootView, id);
      if (step2NotNow == null) {
        break missingId;
      }

      id = R.id.step2Status;
      TextView step2Status = ViewBindings.findChildViewById(rootView, id);
      if (step2Status == null) {
        break missingId;
      }

      id = R.id.step2Title;
      TextView step2Title = ViewBindings.findChildViewById(rootView, id);
      if (step2Title == null) {
        break missingId;
      }

      id = R.id.step3;
      LinearLayout step3 = ViewBindings.findChildViewById(rootView, id);
      if (step3 == null) {
        break missingId;
      }

      id = R.id.step3Action;
      MaterialButton step3Action = ViewBindings.findChildViewById(rootView, id);
      if (step3Action == null) {
        break missingId;
      }

      id = R.id.step3Hint;
      TextView step3Hint = ViewBindings.findChildViewById(rootView, id);
      if (step3Hint == null) {
        break missingId;
      }

      id = R.id.step3Mark;
      TextView step3Mark = ViewBindings.findChildViewById(rootView, id);
      if (step3Mark == null) {
        break missingId;
      }

      id = R.id.step3Status;
      TextView step3Status = ViewBindings.findChildViewById(rootView, id);
      if (step3Status == null) {
        break missingId;
      }

      id = R.id.step3Title;
      TextView step3Title = ViewBindings.findChildViewById(rootView, id);
      if (step3Title == null) {
        break missingId;
      }

      id = R.id.step4;
      LinearLayout step4 = ViewBindings.findChildViewById(rootView, id);
      if (step4 == null) {
        break missingId;
      }

      id = R.id.step4Action;
      MaterialButton step4Action = ViewBindings.findChildViewById(rootView, id);
      if (step4Action == null) {
        break missingId;
      }

      // step4 likewise adds Help and Link, each a TextView, so they are looked up between Action,
      // Hint and Mark by name order.
      id = R.id.step4Help;
      TextView step4Help = ViewBindings.findChildViewById(rootView, id);
      if (step4Help == null) {
        break missingId;
      }

      id = R.id.step4Hint;
      TextView step4Hint = ViewBindings.findChildViewById(rootView, id);
      if (step4Hint == null) {
        break missingId;
      }

      id = R.id.step4Link;
      TextView step4Link = ViewBindings.findChildViewById(rootView, id);
      if (step4Link == null) {
        break missingId;
      }

      id = R.id.step4Mark;
      TextView step4Mark = ViewBindings.findChildViewById(rootView, id);
      if (step4Mark == null) {
        break missingId;
      }

      id = R.id.step4Status;
      TextView step4Status = ViewBindings.findChildViewById(rootView, id);
      if (step4Status == null) {
        break missingId;
      }

      id = R.id.step4Title;
      TextView step4Title = ViewBindings.findChildViewById(rootView, id);
      if (step4Title == null) {
        break missingId;
      }

      id = R.id.testButton;
      MaterialButton testButton = ViewBindings.findChildViewById(rootView, id);
      if (testButton == null) {
        break missingId;
      }

      id = R.id.testChip;
      TextView testChip = ViewBindings.findChildViewById(rootView, id);
      if (testChip == null) {
        break missingId;
      }

      id = R.id.turnOnButton;
      MaterialButton turnOnButton = ViewBindings.findChildViewById(rootView, id);
      if (turnOnButton == null) {
        break missingId;
      }

      // The last lookup; once it passes, every local above is non-null and the constructor call
      // below is reached.
      id = R.id.unbindButton;
      MaterialButton unbindButton = ViewBindings.findChildViewById(rootView, id);
      if (unbindButton == null) {
        break missingId;
      }

      // Arguments are passed by position in the constructor's parameter order. The cast of
      // rootView is the only type check on the root itself, since no lookup covers it.
      return new ActivityMainBinding((ScrollView) rootView, alertRow, allSetNote, autoStartButton,
          batteryFixButton, batteryPill, codeEntry, detailsCard, footerNote, heroBadge, heroIcon,
          heroSubtitle, heroTitle, lastValue, liveDot, liveRow, notNowLink, notifFix, notifPill,
          pairCode, pairError, pairSubmit, pairedValue, pauseButton, paymentAlert, primaryButton,
          setShopButton, setupCard, setupInfo, setupProgress, setupStepLabel, setupSubtitle,
          setupTitle, smsAllowButton, smsDeniedNote, smsPill, smsReason, statusHero, step1,
          step1Action, step1Hint, step1Mark, step1Status, step1Title, step2, step2Action,
          step2Allow, step2Hint, step2Mark, step2NotNow, step2Status, step2Title, step3,
          step3Action, step3Hint, step3Mark, step3Status, step3Title, step4, step4Action, step4Help,
          step4Hint, step4Link, step4Mark, step4Status, step4Title, testButton, testChip,
          turnOnButton, unbindButton);
    }
    // Reached only through a break, so id holds the resource id whose lookup returned null.
    // getResourceName turns it into the package-qualified form package:type/entry. For example, if
    // alertRow and allSetNote are found but autoStartButton is not, id is R.id.autoStartButton and
    // the message ends in id/autoStartButton.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked NullPointerException, so callers need no throws clause or try block, and a
    // missing view fails at bind time rather than at the first use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

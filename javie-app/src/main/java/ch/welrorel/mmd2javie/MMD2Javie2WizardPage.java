/*
 * A JFace wizard page that collects the settings for importing camera data. It asks for a frame
 * rate, a scale percentage, a position origin with x/y/z offsets, and either a new composition
 * (name, width, height, optional fixed aspect ratio) or an existing layer composition to add the
 * camera to. createControl builds two SWT groups and attaches shared listeners, so every edit or
 * selection runs doValidate. doValidate recomputes the derived displays (duration, aspect ratio,
 * offsets, mirrored size), then sets the error message and the page-complete flag. The
 * package-private getters read the widgets back and throw IllegalStateException unless the page is
 * complete, so callers must query them only after validation has passed.
 */
package ch.welrorel.mmd2javie;

import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.Vec3d;
import ch.welrorel.javie.app.project.ProjectManager;
import ch.welrorel.javie.app.widgets.FrameRateComboUtil;
import ch.welrorel.javie.app.widgets.GridBuilder;
import ch.welrorel.javie.core.Composition;
import ch.welrorel.javie.core.CompositionItem;
import ch.welrorel.javie.core.FrameDuration;
import ch.welrorel.javie.core.Item;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.TimeCode;
import ch.welrorel.javie.core.Util;

import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

class MMD2Javie2WizardPage extends WizardPage {

    /**
     * Only its frame count is read here, both for the frame-count label and for the duration shown
     * in doValidate.
     */
    private final MMD2Javie2 m2j2;
    private final ProjectManager pm;

    private Combo fpsCombo;
    private Label durationLabel;
    private Text scaleText;
    private Combo originCombo;
    private Text xoffText;
    private Text yoffText;
    private Text zoffText;
    private Button newCompRadio;
    private Text newCompText;
    private Button addCameraRadio;
    private Combo addCameraCombo;
    private Text widthText;
    private Text heightText;
    private Button freezeRatioCheck;
    /**
     * Filled in the same loop as the add-camera combo's item names, so combo index i selects
     * compositions.get(i); doValidate, getComposition and getCompositionSize rely on this shared
     * ordering.
     */
    private List<LayerComposition> compositions;
    /**
     * Reduced aspect ratio terms (for example 4 and 3 for 512x384), recomputed by doValidate while
     * the ratio is unfrozen or an existing composition is chosen, and used while frozen to derive
     * one size field from the other.
     */
    private int widthRatio;
    private int heightRatio;

    /**
     * Passes the edited control to doValidate so it can tell which size field changed; doValidate
     * detaches this listener around its own setText calls so that programmatic updates do not
     * re-enter validation.
     */
    private final ModifyListener modifyListener = new ModifyListener() {
        @Override
        public void modifyText(ModifyEvent e) {
            doValidate((Control) e.getSource());
        }
    };

    /**
     * Plain and default selection are handled the same way, so pressing Enter in a combo validates
     * just as picking an item does.
     */
    private final SelectionListener selectionListener = new SelectionListener() {
        @Override
        public void widgetSelected(SelectionEvent e) {
            doValidate((Control) e.getSource());
        }
        @Override
        public void widgetDefaultSelected(SelectionEvent e) {
            doValidate((Control) e.getSource());
        }
    };

    MMD2Javie2WizardPage(MMD2Javie2 m2j2, ProjectManager pm) {
        // Page name, Japanese title and no image.
        super("MMD2Javie2WizardPage", "読み込み設定", null);
        this.m2j2 = m2j2;
        this.pm = pm;
    }

    @Override
    public void createControl(Composite parent) {
        // Single-column outer grid with zero vertical spacing, so the 10x10 spacer composite alone
        // separates the two groups.
        GridBuilder gb = new GridBuilder(parent, 1, false);
        ((GridLayout) gb.getComposite().getLayout()).verticalSpacing = 0;

        createCameraDataGroup(gb);
        gb.size(10, 10).composite(SWT.NONE);
        createCompositionGroup(gb);

        Composite grid = gb.getComposite();
        grid.setTabList(gb.getTabList());
        setControl(grid);

        // Initial pass with no source control; the unfrozen branch treats null like a size edit,
        // so the 512x384 defaults already give a 4:3 ratio label, and the duration and centred
        // offsets are filled in.
        doValidate(null);
    }

    private void createCameraDataGroup(GridBuilder gb) {
        // Item order matters: doValidate switches on the selection index (0 origin, 1 composition
        // centre, 2 custom), and index 1 is preselected.
        String[] originComboItems = {"原点", "コンポジションの中心", "カスタム"};

        Group group = gb.hAlign(SWT.FILL).hGrab().group(SWT.NONE, "カメラデータ");
        FillLayout layout = new FillLayout(SWT.HORIZONTAL);
        layout.marginHeight = 5;
        group.setLayout(layout);

        // Nine columns; the spans in each row add up to 9, e.g. the offset row is 1+1+2+1+1+1+1+1.
        GridBuilder gb2 = new GridBuilder(group, 9, false);

        gb2.hSpan(1).hAlign(SWT.RIGHT).label(SWT.NONE, "フレーム数:");
        gb2.hSpan(8).hAlign(SWT.LEFT).label(SWT.NONE, String.valueOf(m2j2.getFrameCount()));

        gb2.hSpan(1).hAlign(SWT.RIGHT).label(SWT.NONE, "フレームレート:");
        // Editable combo defaulting to 30 fps; it gets both listeners because typed text fires
        // modify events and list picks fire selection events.
        fpsCombo = gb2.hSpan(2).hAlign(SWT.FILL).combo(SWT.NONE, 0, FrameRateComboUtil.getComboItems(), FrameRateComboUtil.toComboItem(FrameDuration.FPS_30));
        gb2.hSpan(6).hAlign(SWT.LEFT).label(SWT.NONE, "フレーム／秒");

        gb2.hSpan(1).hAlign(SWT.RIGHT).label(SWT.NONE, "デュレーション:");
        durationLabel = gb2.hSpan(8).hAlign(SWT.FILL).hGrab().label(SWT.NONE, ""); // 文字列は後で設定

        gb2.hSpan(9).size(10, 10).composite(SWT.NONE);

        gb2.hSpan(1).hAlign(SWT.RIGHT).label(SWT.NONE, "スケール:");
        // Value is a percentage; getScale multiplies by 0.01, so the default 2000 becomes a factor
        // of 20.0.
        scaleText = gb2.hSpan(2).hAlign(SWT.FILL).width(70).text(SWT.BORDER, "2000");
        gb2.hSpan(6).hAlign(SWT.LEFT).label(SWT.NONE, "%");

        gb2.hSpan(1).hAlign(SWT.RIGHT).label(SWT.NONE, "位置の基準:");
        originCombo = gb2.hSpan(8).hAlign(SWT.LEFT).combo(SWT.READ_ONLY, originComboItems, originComboItems[1]);

        gb2.hSpan(1).size(10, 10).composite(SWT.NONE);
        gb2.hSpan(1).hAlign(SWT.LEFT).label(SWT.NONE, "x =");
        xoffText = gb2.hSpan(2).hAlign(SWT.FILL).width(70).text(SWT.BORDER, "");
        gb2.hSpan(1).hAlign(SWT.LEFT).label(SWT.NONE, "  y =");
        yoffText = gb2.hSpan(1).hAlign(SWT.FILL).width(70).text(SWT.BORDER, "");
        gb2.hSpan(1).hAlign(SWT.LEFT).label(SWT.NONE, "  z =");
        zoffText = gb2.hSpan(1).hAlign(SWT.FILL).width(70).text(SWT.BORDER, "");
        gb2.hSpan(1).hAlign(SWT.LEFT).label(SWT.NONE, ""); // 右側の余白

        fpsCombo.addModifyListener(modifyListener);
        fpsCombo.addSelectionListener(selectionListener);
        scaleText.addModifyListener(modifyListener);
        originCombo.addSelectionListener(selectionListener);
        xoffText.addModifyListener(modifyListener);
        yoffText.addModifyListener(modifyListener);
        zoffText.addModifyListener(modifyListener);

        Composite grid = gb2.getComposite();
        grid.setTabList(gb2.getTabList());
    }

    private void createCompositionGroup(GridBuilder gb) {
        // Only composition items whose composition is a LayerComposition are offered; names and
        // compositions are appended together to keep the indices aligned.
        List<String> compNames = Util.newList();
        compositions = Util.newList();

        // pm からレイヤーコンポとその名前を取得
        for (Item item : pm.getProject().getItems()) {
            if (item instanceof CompositionItem) {
                Composition comp = ((CompositionItem) item).getComposition();
                if (comp instanceof LayerComposition) {
                    compNames.add(item.getName());
                    compositions.add((LayerComposition) comp);
                }
            }
        }

        Group group = gb.hAlign(SWT.FILL).hGrab().group(SWT.NONE, "コンポジション");
        FillLayout layout = new FillLayout(SWT.HORIZONTAL);
        layout.marginHeight = 5;
        group.setLayout(layout);

        GridBuilder gb2 = new GridBuilder(group, 4, false);

        newCompRadio = gb2.hSpan(1).hAlign(SWT.LEFT).button(SWT.RADIO, "新規コンポジション:");
        newCompText = gb2.hSpan(3).hAlign(SWT.FILL).hGrab().text(SWT.BORDER, pm.getUnusedItemName("コンポ"));
        newCompRadio.setSelection(true);
        // With no layer compositions the add-camera radio and its one-empty-item combo are
        // disabled, so the branch of doValidate that indexes compositions cannot be reached.
        if (compNames.isEmpty()) {
            addCameraRadio = gb2.hSpan(2).hAlign(SWT.LEFT).button(SWT.RADIO, "コンポジションにカメラを追加:");
            addCameraCombo = gb2.hSpan(2).hAlign(SWT.LEFT).combo(SWT.READ_ONLY, new String[]{""});
            addCameraRadio.setEnabled(false);
            addCameraCombo.setEnabled(false);
        } else {
            addCameraRadio = gb2.hSpan(2).hAlign(SWT.LEFT).button(SWT.RADIO, "コンポジションにカメラを追加:");
            // Shows up to 20 visible items and preselects the first composition.
            addCameraCombo = gb2.hSpan(2).hAlign(SWT.LEFT).combo(SWT.READ_ONLY, 20, compNames.toArray(new String[compNames.size()]), compNames.get(0));
            addCameraCombo.setEnabled(false);
        }

        gb2.hSpan(4).size(10, 10).composite(SWT.NONE);

        gb2.hSpan(1).hAlign(SWT.RIGHT).label(SWT.NONE, "幅:");
        widthText = gb2.hSpan(2).hAlign(SWT.FILL).width(70).text(SWT.BORDER, "512");
        // The check box spans two rows, sitting beside both the width and height fields.
        freezeRatioCheck = gb2.span(1, 2).hAlign(SWT.LEFT).hGrab().button(SWT.CHECK, "縦横比を固定");
        gb2.hSpan(1).hAlign(SWT.RIGHT).label(SWT.NONE, "高さ:");
        heightText = gb2.hSpan(2).hAlign(SWT.FILL).width(70).tabAfter(widthText).text(SWT.BORDER, "384");

        // Each radio enables only the inputs that matter for its mode, then revalidates so the
        // size fields and offsets reflect the newly chosen mode.
        newCompRadio.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                newCompText.setEnabled(true);
                addCameraCombo.setEnabled(false);
                widthText.setEnabled(true);
                heightText.setEnabled(true);
                freezeRatioCheck.setEnabled(true);
                doValidate((Control) e.getSource());
            }
        });
        addCameraRadio.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                newCompText.setEnabled(false);
                addCameraCombo.setEnabled(true);
                widthText.setEnabled(false);
                heightText.setEnabled(false);
                freezeRatioCheck.setEnabled(false);
                doValidate((Control) e.getSource());
            }
        });
        newCompText.addModifyListener(modifyListener);
        addCameraCombo.addSelectionListener(selectionListener);
        widthText.addModifyListener(modifyListener);
        heightText.addModifyListener(modifyListener);
        freezeRatioCheck.addSelectionListener(selectionListener);

        Composite grid = gb2.getComposite();
        grid.setTabList(gb2.getTabList());
    }

    @SuppressWarnings("unused")
    private void doValidate(Control control) {

        // The page stays incomplete until the last line decides, based on whether any error was
        // found.
        setPageComplete(false);

        // フレームレートからデュレーションを計算
        String fpsStr = fpsCombo.getText().trim();
        double fps;
        try {
            // Unparsable text becomes 0 so that the fps < 1 check below reports it.
            fps = Double.parseDouble(fpsStr);
        } catch (NumberFormatException e) {
            fps = 0;
        }
        // Duration is shown only for a usable rate. base is timeScale/timeValue rounded, i.e. the
        // nominal frames per second: a frame duration of 1001/30000 gives round(29.97) = 30.
        if (fps >= 1) {
            Time frameDuration = FrameRateComboUtil.toFrameDuration(fpsStr);
            String timeCode = TimeCode.toTimeCode(Time.fromFrameNumber(m2j2.getFrameCount(), frameDuration), frameDuration);
            int base = (int) Math.round((double) frameDuration.timeScale / frameDuration.timeValue);
            // A drop-frame timecode uses ';' as its frame separator, which is how the label
            // decides to append the drop marker.
            boolean drop = timeCode.indexOf(';') != -1;
            durationLabel.setText(String.format("%s (ベース %d%s)", timeCode, base, (drop ? "ドロップ" : "")));
        } else {
            durationLabel.setText("");
        }

        // スケール
        String scaleStr = scaleText.getText().trim();
        double scale;
        try {
            scale = Double.parseDouble(scaleStr);
        } catch (NumberFormatException e) {
            scale = 0;
        }

        // 幅、高さ
        String wStr = null;
        String hStr = null;
        int width = 0;
        int height = 0;
        // wStr and hStr are set only in this branch; the empty-field checks that read them run
        // only under the same radio condition.
        if (newCompRadio.getSelection()) {
            // 新規コンポジション
            wStr = widthText.getText().trim();
            try {
                width = Integer.parseInt(wStr);
            } catch (NumberFormatException e) {
                width = 0;
            }
            hStr = heightText.getText().trim();
            try {
                height = Integer.parseInt(hStr);
            } catch (NumberFormatException e) {
                height = 0;
            }
            // 縦横比の固定に従って幅/高さ欄を変更
            boolean frozen = freezeRatioCheck.getSelection();
            // Frozen: the edited field drives the other through the stored ratio with integer
            // division and a floor of 1. Ratio 4:3 with width 640 gives height 640*3/4 = 480, and
            // width 1 gives max(1, 0) = 1.
            if (frozen) {
                if (control == widthText && width > 0) {
                    height = Math.max(1, width * heightRatio / widthRatio);
                    // Detached so that setting the height does not re-enter doValidate with
                    // heightText as source, which would recompute the width from the rounded
                    // height.
                    heightText.removeModifyListener(modifyListener);
                    heightText.setText(String.valueOf(height));
                    heightText.addModifyListener(modifyListener);
                } else if (control == heightText && height > 0) {
                    width = Math.max(1, height * widthRatio / heightRatio);
                    widthText.removeModifyListener(modifyListener);
                    widthText.setText(String.valueOf(width));
                    widthText.addModifyListener(modifyListener);
                }
            } else {
                // Unfrozen: the ratio is re-derived from the current size only when a size field
                // changed (or on the initial call) and both values are positive, so the label
                // always names the ratio the check box would lock.
                if ((control == null || control == widthText || control == heightText) && (width > 0 && height > 0)) {
                    int gcd = gcd(width, height);
                    widthRatio = width / gcd;
                    heightRatio = height / gcd;
                    freezeRatioCheck.setText(String.format("縦横比を%d:%dに固定", widthRatio, heightRatio));
                    freezeRatioCheck.getParent().layout(new Control[]{freezeRatioCheck}); // チェックボタンの横幅が変化するので親コンポジットを再配置
                }
            }
        } else {
            // カメラを追加
            LayerComposition comp = compositions.get(addCameraCombo.getSelectionIndex());
            Size2i size = comp.getSize();
            width = size.width;
            height = size.height;
            widthText.removeModifyListener(modifyListener);
            widthText.setText(String.valueOf(width));
            widthText.addModifyListener(modifyListener);
            heightText.removeModifyListener(modifyListener);
            heightText.setText(String.valueOf(height));
            heightText.addModifyListener(modifyListener);
            // 縦横比を更新
            int gcd = gcd(width, height);
            widthRatio = width / gcd;
            heightRatio = height / gcd;
            freezeRatioCheck.setText(String.format("縦横比を%d:%dに固定", widthRatio, heightRatio));
            freezeRatioCheck.getParent().layout(new Control[]{freezeRatioCheck}); // チェックボタンの横幅が変化するので親コンポジットを再配置
        }

        // オフセットテキストボックスの設定
        xoffText.removeModifyListener(modifyListener);
        yoffText.removeModifyListener(modifyListener);
        zoffText.removeModifyListener(modifyListener);
        switch (originCombo.getSelectionIndex()) {
        case 0: // 原点
            xoffText.setEnabled(false);
            xoffText.setText("0");
            yoffText.setEnabled(false);
            yoffText.setText("0");
            zoffText.setEnabled(false);
            zoffText.setText("0");
            break;
        case 1: // コンポの中心
            xoffText.setEnabled(false);
            // Centre is half the size, e.g. 512x384 gives "256.0" and "192.0"; an invalid size
            // leaves the fields empty, and the size error already keeps the page incomplete.
            xoffText.setText(width > 0 ? String.valueOf(width * 0.5) : "");
            yoffText.setEnabled(false);
            yoffText.setText(height > 0 ? String.valueOf(height * 0.5) : "");
            zoffText.setEnabled(false);
            zoffText.setText("0");
            break;
        case 2: // カスタム
            // Focus moves to x only on the transition into custom (fields were still disabled), so
            // later validations while typing do not pull focus back to x.
            boolean focus = !xoffText.isEnabled();
            xoffText.setEnabled(true);
            yoffText.setEnabled(true);
            zoffText.setEnabled(true);
            if (focus) { xoffText.setFocus(); }
            break;
        }
        xoffText.addModifyListener(modifyListener);
        yoffText.addModifyListener(modifyListener);
        zoffText.addModifyListener(modifyListener);

        // 入力値の検証
        String warnMsg = null;
        String errMsg = null;

        // Each check runs only while errMsg is null, so the first failing rule, in this order, is
        // the one reported.
        if (errMsg == null && fpsStr.length() == 0) {
            errMsg = "フレームレートが入力されていません。";
        }
        if (errMsg == null && fps < 1) {
            errMsg = "フレームレートには1以上の数値を入力してください。";
        }
        if (errMsg == null && scaleStr.length() == 0) {
            errMsg = "スケールが入力されていません。";
        }
        if (errMsg == null && scale <= 0) {
            errMsg = "スケールには0より大きい数値を入力してください。";
        }
        if (newCompRadio.getSelection()) {
            if (errMsg == null && newCompText.getText().trim().length() == 0) {
                errMsg = "コンポジション名が入力されていません。";
            }
            if (errMsg == null && wStr.length() == 0) {
                errMsg = "幅が入力されていません。";
            }
            // Sizes must lie in 1..8192; non-numeric text was turned into 0 above and fails here.
            if (errMsg == null && (width < 1 || width > 8192)) {
                errMsg = String.format("幅には1から%dまでの整数を入力してください。", 8192);
            }
            if (errMsg == null && hStr.length() == 0) {
                errMsg = "高さが入力されていません。";
            }
            if (errMsg == null && (height < 1 || height > 8192)) {
                errMsg = String.format("高さには1から%dまでの整数を入力してください。", 8192);
            }
        }
        if (originCombo.getSelectionIndex() == 2) {
            String xStr = xoffText.getText().trim();
            String yStr = yoffText.getText().trim();
            String zStr = zoffText.getText().trim();
            // NaN marks an unparsed value: a failure on y leaves both y and z as NaN, which the
            // second check reports.
            double x = Double.NaN;
            double y = Double.NaN;
            double z = Double.NaN;
            try {
                x = Double.parseDouble(xStr);
                y = Double.parseDouble(yStr);
                z = Double.parseDouble(zStr);
            } catch (NumberFormatException e) {
                // do nothing
            }
            if (errMsg == null && (xStr.length() == 0 || yStr.length() == 0 || zStr.length() == 0)) {
                errMsg = "位置の基準が入力されていません。";
            }
            if (errMsg == null && (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z))) {
                errMsg = "位置の基準には数値を入力してください。";
            }
        }

        // warnMsg is still null here, so any earlier warning message is cleared.
        setMessage(warnMsg, WARNING);
        setErrorMessage(errMsg);
        setPageComplete(errMsg == null);
    }

    /**
     * Euclid's algorithm: gcd(512, 384) gives 512 % 384 = 128, then 384 % 128 = 0, so the result
     * is 128.
     */
    private int gcd(int x, int y) {
        for (;;) {
            if (y == 0) {
                return x;
            }
            int t = x % y;
            x = y;
            y = t;
        }
    }

    /**
     * Valid only after doValidate accepted the rate; converts the combo text to the frame duration
     * used for the duration label.
     */
    Time getFrameDuration() {
        if (isPageComplete()) {
            return FrameRateComboUtil.toFrameDuration(fpsCombo.getText().trim());
        } else {
            throw new IllegalStateException();
        }
    }

    double getScale() {
        if (isPageComplete()) {
            // Converts the entered percentage into a multiplier.
            return Double.parseDouble(scaleText.getText().trim()) * 0.01;
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * In origin and centre modes the fields hold the values doValidate wrote; in custom mode they
     * were checked to be numeric.
     */
    Vec3d getOffset() {
        if (isPageComplete()) {
            double x = Double.parseDouble(xoffText.getText().trim());
            double y = Double.parseDouble(yoffText.getText().trim());
            double z = Double.parseDouble(zoffText.getText().trim());
            return new Vec3d(x, y, z);
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Returns null when the camera is added to an existing composition.
     */
    String getNewCompositionName() {
        if (isPageComplete()) {
            return newCompRadio.getSelection() ? newCompText.getText().trim() : null;
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Returns null when a new composition is to be created; otherwise the combo index selects from
     * the aligned compositions list.
     */
    LayerComposition getComposition() {
        if (isPageComplete()) {
            return newCompRadio.getSelection() ? null : compositions.get(addCameraCombo.getSelectionIndex());
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * A new composition uses the validated width and height fields; otherwise the chosen
     * composition's own size is returned.
     */
    Size2i getCompositionSize() {
        if (isPageComplete()) {
            if (newCompRadio.getSelection()) {
                return new Size2i(Integer.parseInt(widthText.getText().trim()), Integer.parseInt(heightText.getText().trim()));
            } else {
                return getComposition().getSize();
            }
        } else {
            throw new IllegalStateException();
        }
    }

}

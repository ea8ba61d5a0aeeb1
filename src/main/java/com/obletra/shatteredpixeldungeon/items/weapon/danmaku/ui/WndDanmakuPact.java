/*
 * A window for viewing and editing the card circuit stored in a DanmakuPactBuff. Each row of the
 * circuit has a danmaku, hook and effector socket, and condition and container effector cards have
 * further nested sockets. The constructor stacks a background group, a zoomable scroll pane
 * wrapping circuitGroup, and a foreground with the title, zoom controls and header lines, then
 * calls buildCircuit to lay out the circuit. Clicking an occupied socket returns its card from the
 * buff, and clicking an empty one opens a bag selector that detaches the chosen SpellCard from the
 * backpack into the socket. Every such change marks the circuit dirty and rebuilds it, but nothing
 * is saved until hide, and update recolours the gradient blocks every frame.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import app.util.random.LevelEffectCallback;

import com.badlogic.gdx.graphics.g2d.BitmapFont;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.bags.DanmakuBag;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ConditionEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ContainerEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.JumpEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndBag;
import com.obletra.shatteredpixeldungeon.windows.WndInfoItem;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.ui.Component;

import java.io.IOException;

public class WndDanmakuPact extends Window {

    /**
     * Static, so the chosen zoom is shared by every instance and is reused when the window is
     * opened again.
     */
    static float blueprintZoom = 1.0f;
    /**
     * The only zoom steps changeZoom moves between; index 2 is the 100% default.
     */
    private static final float[] ZOOM_LEVELS = {0.7f, 0.85f, 1.0f, 1.15f, 1.3f, 1.5f};

    /**
     * Finds the current step, moves by step and clamps to the array. For example, at 1.15 (index
     * 3) a step of +1 gives index 4, 1.3, and the label "130%"; at 1.5 a further +1 stays at index
     * 5. The 0.02 tolerance is there because floats are compared, and a value matching no step
     * falls back to index 2.
     */
    private void changeZoom(int step) {
       
        
        // 找到与当前值匹配的索引
        int currentIndex = 2; // 默认 100%
        for (int i = 0; i < ZOOM_LEVELS.length; i++) {
            if (Math.abs(ZOOM_LEVELS[i] - blueprintZoom) < 0.02f) {
                currentIndex = i;
                break;
            }
        }
        
        // 步进并钳位
        int nextIndex = Math.max(0, Math.min(ZOOM_LEVELS.length - 1, currentIndex + step));
        blueprintZoom = ZOOM_LEVELS[nextIndex];
        
        // 应用到 ScrollPane
        if (scrollPane != null) {
            scrollPane.setZoom(blueprintZoom);
        }
        
        // 更新显示文字
        if (txtZoom != null) {
            // The int cast truncates the percentage rather than rounding it.
            txtZoom.text((int)(blueprintZoom * 100) + "%");
        }
    }

    /**
     * Returns null when the custom circuit font setting is off; otherwise it loads the font at
     * size times PixelScene.defaultZoom.
     */
    private static BitmapFont getCustomFont(int size){
        if(!SPDSettings.customFontDanmakuCircuit()){
            return null;
        }else{
            return Game.platform.getCustomFont("fonts/blue_butterfly_handwriting.ttf", size * PixelScene.defaultZoom, true, false);
        }

    }

    /**
     * All text in this window is created here, with the border turned off and the override taken
     * from getCustomFont.
     */
    public static RenderedTextBlock renderCircuitText(int size){
        RenderedTextBlock text = PixelScene.renderTextBlock(size);
        text.noBorder = true;
        text.customFontOverride = getCustomFont(size);
        return text;
    }

    DanmakuPactBuff buff;       
    
    PublicGroup fgGroup;
    // 单位布局相关变量
    float centerY = 60f; 
    
    // 背景层
    PublicGroup bgGroup;
    // Mask 层
    PublicGroup fgMaskGroup; 
    // 标题
    RenderedTextBlock title;
    RenderedTextBlock subTitle;
    ArrowButton btnZoomOut;   // -
    RenderedTextBlock txtZoom;// 显示 100%
    ArrowButton btnZoomIn;    // +

    ColorBlock headerLine1;
    ColorBlock headerLine2;

    
    PublicGroup circuitGroup;
    Component circuitContainer; 
    BlueprintScrollPane scrollPane; 
    
    // 记录每个槽位元素的最大底部 Y 坐标
    float maxBottomY;
    float topJumpCornerY; 

    /**
     * Grows in update and is passed to the gradient colour lookup, so it drives the flowing
     * colours.
     */
    private float flowTime = 0f;

    // 记录每行槽位中心的 Y 坐标
    float[] slotCenterY = new float[0]; 
    // 记录每行 Danmaku 列的 X 坐标
    int[] slotBulletX = new int[0]; 
    
    /**
     * The order of adds sets the drawing order: bgGroup goes to the back, and the scroll pane is
     * added before fgGroup so the title and zoom controls draw over the scrolled circuit.
     * buildCircuit runs last because it needs every field to exist.
     */
    public WndDanmakuPact(DanmakuPactBuff buff) {
        super(0, 0, Chrome.get(Chrome.Type.BLANK)); 
        
        this.buff = buff;

        // 基础设置
        if(shadow!=null) shadow.visible = false;
        
        bgGroup = new PublicGroup();
        addToBack(bgGroup); 

        // 构建滚动区域
        circuitContainer = new Component();
        circuitGroup = new PublicGroup();
        circuitContainer.add(circuitGroup); // 将主容器添加进去
        
        scrollPane = new BlueprintScrollPane(circuitContainer);


        // Starts the pane at the static zoom, so a reopened window keeps the last zoom the player
        // chose.
        scrollPane.zoomScale = blueprintZoom;

        add(scrollPane);
        // 前景层 (Mask + Content)
        fgGroup = new PublicGroup();
        add(fgGroup); 
        fgMaskGroup = new PublicGroup();
        fgGroup.add(fgMaskGroup);

        title = renderCircuitText(9); 
        title.hardlight(0xFF1A365D); 
        title.text(DanmakuText.get("circuit_title")); 
        fgGroup.add(title);
        
        subTitle = renderCircuitText(6); 
        subTitle.hardlight(0xFF546E7A); 
        subTitle.text(DanmakuText.get("circuit_subtitle", Dungeon.depth)); 
        fgGroup.add(subTitle);

        // 初始化缩放按钮
        btnZoomOut = new ArrowButton("-", 5){
            @Override
            public void onClick() { 
                changeZoom(-1); // 变小
            }
        };
        fgGroup.add(btnZoomOut);

        txtZoom = renderCircuitText(5); 
        txtZoom.hardlight(0xFF1A365D); 
        txtZoom.text((int)(blueprintZoom * 100) + "%"); 
        fgGroup.add(txtZoom);

        btnZoomIn = new ArrowButton("+", 5){
            @Override
            public void onClick() { 
                changeZoom(1); // 变大
            }
        };
        fgGroup.add(btnZoomIn);

        
        headerLine1 = new ColorBlock(1, 1, 0xFF90A4AE);  
        headerLine2 = LevelEffectCallback.addColorBlockToPublicGroup(fgGroup,headerLine1, 1, 1, 0xFFCFD8DC);
        fgGroup.add(headerLine2);

        buildCircuit();

    }



    /**
     * Static entry point that steps the given window's zoom by direction, usually -1 or +1.
     */
    public static void stepZoom(WndDanmakuPact wnd, int direction) {
        wnd.changeZoom(direction);
    }




    /**
     * type selects, in one place, the filter, the buff array that receives the card and the
     * prompt: 0 is danmaku, 1 hook, 2 effector. Any other value makes nothing selectable and shows
     * the generic prompt.
     */
    private void selectCardForSlot(int slotIdx, int type) {
        GameScene.selectItem(new WndBag.ItemSelector() {
            @Override public boolean itemSelectable(Item item) {
                if (!(item instanceof SpellCard)) return false;
                SpellCard c = (SpellCard) item;
                switch (type) {
                    case 0: return c.isDanmaku();
                    case 1: return c.isHook();
                    case 2: return c.isEffector();
                }
                return false;
            }
            @Override public void onSelect(Item item) {
                if (item instanceof SpellCard) {
                    // The card is taken out of the backpack before it is stored, and it is stored
                    // only when detach returns a non-null card.
                    SpellCard c = (SpellCard) item.detach(Dungeon.hero.belongings.backpack);
                    if (c != null) {
                        switch (type) {
                            case 0: buff.slots[slotIdx] = c; break;
                            case 1: buff.hooks[slotIdx] = c; break;
                            case 2: buff.effectors[slotIdx] = c; break;
                        }
                        GLog.i(DanmakuText.get("equipped", c.name())); 
                    }
                    // Marking dirty and rebuilding happen even when no card was stored.
                    saveState();
                    buildCircuit();
                }
            }
            @Override public Class<? extends Bag> preferredBag() { return DanmakuBag.class; }
            @Override public String textPrompt() {
                switch (type) {
                    // slotIdx is zero-based, so the prompt shows it plus one.
                    case 0: return DanmakuText.get("pick_danmaku", slotIdx + 1);
                    case 1: return DanmakuText.get("pick_hook", slotIdx + 1);
                    case 2: return DanmakuText.get("pick_eff", slotIdx + 1);
                }
                return DanmakuText.get("pick_card"); 
            }
        });
    }




    public void buildCircuit() {
        // All layout is delegated, so this can be called again after any change to rebuild the
        // view.
        DanmakuCircuitLayoutBuilder.buildCircuit(this);
    }
    
    /**
     * slotIdx encodes both row and column as row * 3 + column. For example, 7 gives column 1, a
     * hook, in row 2. An occupied socket is emptied, and an empty one opens the selector for that
     * column.
     */
    public void handleSocketClick(int slotIdx) {
        int col = slotIdx % 3;
        int sIdx = slotIdx / 3;
        
        // --- Danmaku ---
        if (col == 0) {            
            if (buff.slots[sIdx] != null) {
                // 尝试取出，返回 true 代表背包有空间
                if (buff.removeSlotCard(sIdx)) {
                    GLog.i(DanmakuText.get("took_danmaku"));
                    saveState();
                    buildCircuit();
                } else {
                    // When removal returns false, the slot and the dirty flag stay unchanged and
                    // only a warning is logged.
                    GLog.w(DanmakuText.get("bag_full"));
                }
            } else {
                selectCardForSlot(sIdx, 0); // Danmaku
            }
        }
        // --- Hook ---
        else if (col == 1) {           

            if (buff.hooks[sIdx] != null) {
                if (buff.removeHookCard(sIdx)) {
                    GLog.i(DanmakuText.get("took_hook"));
                    saveState();
                    buildCircuit();
                } else {
                    GLog.w(DanmakuText.get("bag_full"));
                }
            } else {
                selectCardForSlot(sIdx, 1); // Hook
            }
        }
        // --- Effector ---
        else if (col == 2) {          
            
            if (buff.effectors[sIdx] != null) {
                if (buff.removeEffectorCard(sIdx)) {
                    GLog.i(DanmakuText.get("took_eff"));
                    saveState();
                    buildCircuit();
                } else {
                    GLog.w(DanmakuText.get("bag_full"));
                }
            } else {
                selectCardForSlot(sIdx, 2); // Effector
            }
        }
    }
    
    /**
     * Returns true only when there was a card to show, so an empty socket reports the long click
     * as unhandled.
     */
    public boolean handleSocketLongClick(SpellCard card) {
        if (card != null) {
            GameScene.show(new WndInfoItem(card));
            return true;
        }
        return false;
    }

    @Override
    public void hide() {
        // Closes the window first, then writes the whole dungeon at most once however many edits
        // were made.
        super.hide();
        if (circuitDirty) {
            // The flag is cleared before saving, so a second hide call does not save again, even
            // after a failure.
            circuitDirty = false;
            // An IOException is reported in the game log and is not rethrown.
            try { Dungeon.saveAll(); } catch (IOException e) { GLog.w(DanmakuText.get("save_fail", e.getMessage())); }
        }
    }

    /**
     * Public wrapper that exposes resize to callers outside this class.
     */
    public void resizeWindow(int width, int height) {
        this.resize(width, height);
    }

    /**
     * Set by saveState and read only by hide; edits stay in memory until the window closes.
     */
    private boolean circuitDirty = false;
    public void saveState() {
        circuitDirty = true;
    }


    /**
     * type 1 fills the condition hook with a hook card; any other value fills the nested effector
     * with an effector card.
     */
    public void selectCardForCondition(ConditionEffectorCard parent, int type) {
        GameScene.selectItem(new WndBag.ItemSelector() {
            @Override public boolean itemSelectable(Item item) {
                if (!(item instanceof SpellCard)) return false;
                SpellCard c = (SpellCard) item;
                if (type == 1) return c.isHook();
                else return c.isEffector();
            }
            @Override public void onSelect(Item item) {
                if (item instanceof SpellCard) {
                    SpellCard c = (SpellCard) item.detach(Dungeon.hero.belongings.backpack);
                    if (c != null) {
                        if (type == 1) parent.conditionHook = c;
                        else parent.nestedEffector = c;
                        GLog.i(DanmakuText.get("equipped_nested", c.name()));
                    }
                    saveState();
                    buildCircuit();
                }
            }
            @Override public Class<? extends Bag> preferredBag() { return DanmakuBag.class; }
            @Override public String textPrompt() {
                return (type == 1) ? DanmakuText.get("pick_cond") : DanmakuText.get("pick_nested");
            }
        });
    }

    /**
     * slot 1 fills nestedEffector1 and any other value fills nestedEffector2. A JumpEffectorCard
     * cannot be picked when the other slot already holds one. For example, choosing for slot 2
     * while nestedEffector1 is a jump card leaves only non-jump effectors selectable, so this
     * selector never puts two jump cards side by side.
     */
    public void selectCardForContainer(ContainerEffectorCard parent, int slot) {
        GameScene.selectItem(new WndBag.ItemSelector() {
            @Override public boolean itemSelectable(Item item) {
                if (!(item instanceof SpellCard)) return false;
                SpellCard c = (SpellCard) item;
                if (!c.isEffector()) return false;
                if (c instanceof JumpEffectorCard) {
                     if (slot == 1 && parent.nestedEffector2 instanceof JumpEffectorCard) return false;
                     if (slot == 2 && parent.nestedEffector1 instanceof JumpEffectorCard) return false;
                }
                return true;
            }
            @Override public void onSelect(Item item) {
                if (item instanceof SpellCard) {
                    SpellCard c = (SpellCard) item.detach(Dungeon.hero.belongings.backpack);
                    if (c != null) {
                        if (slot == 1) parent.nestedEffector1 = c;
                        else parent.nestedEffector2 = c;
                        GLog.i(DanmakuText.get("equipped_nested", c.name()));
                    }
                    saveState();
                    buildCircuit();
                }
            }
            @Override public Class<? extends Bag> preferredBag() { return DanmakuBag.class; }
            @Override public String textPrompt() { return DanmakuText.get("pick_carried"); }
        });
    }

    /**
     * Runs every frame after the window's own update.
     */
    @Override
    public void update() {
        super.update();

        float dt = Game.elapsed;
        
        // 时间流逝 (构图驱动核心)
        // 60.0f 是基准流速，数值越大流动越快
        flowTime += dt * 60.0f;
        // Skipped while the group is missing or destroyed. Only direct children of circuitGroup
        // are checked, and only GradientBlock children are recoloured.
        if (circuitGroup != null && !circuitGroup.isDestroyed()) {
            for (int i = 0; i < circuitGroup.count(); i++) {
                Gizmo g = circuitGroup.getChild(i);
                if (g instanceof GradientBlock) {
                    GradientBlock block = (GradientBlock) g;
                    
                    // 传入 flowTime 获取当前流动的颜色
                    int gradColor = DanmakuBlueprintRenderer.getGradientColorForTime(block.px, block.py, flowTime);
                    
                    // 核心组件高亮处理
                    if (block.isCore) {
                        // Blocks marked isCore get a lightened version of the same colour, so they
                        // stand out from the rest.
                        gradColor = DanmakuBlueprintRenderer.getLightenedColor(gradColor);
                    }
                    
                    block.color(gradColor);
                }
            }
        }
    }
}

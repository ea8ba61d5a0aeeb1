/*
 * Builds the anvil crafting window, with four tabs for breaking items down, repairing inner armor,
 * forging armor and forging materials. Every change of tab, selection or result goes through
 * rebuild(), which throws away the tab's widgets and redraws them from scratch. The current
 * selections live in static fields, so bag-selector callbacks and row buttons write them and then
 * call refresh(). The static helper methods near the end forward to private instance methods, and
 * the anonymous widgets call them with WndAnvil.this. The decompose and repair rules are delegated
 * to AnvilRecipes, except repair, which performRepair handles itself with tier-based material and
 * restore rules.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.crafting.AnvilRecipes;
import com.obletra.shatteredpixeldungeon.crafting.CraftingRecipe;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.BoiledLeatherArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.InnerArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.QuiltedArmor;
import com.obletra.shatteredpixeldungeon.items.materials.ClothMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.IronChunk;
import com.obletra.shatteredpixeldungeon.items.materials.LeatherMaterial;
import com.obletra.shatteredpixeldungeon.items.materials.MaterialItem;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Group;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;

import java.util.Iterator;
import java.util.List;

public class WndAnvil extends WndTabbed {

    private static final int TAB_DECOMPOSE=0, TAB_REPAIR=1, TAB_ARMOR=2, TAB_MATS=3;
    /**
     * Static, so a new window reopens on whichever tab was last shown; destroy() does not reset
     * it.
     */
    private static int lastTab = TAB_DECOMPOSE;

    /**
     * Also static and not cleared by destroy(), so the energy-boost choice carries over between
     * windows.
     */
    public static boolean useAlchemyEnergy = false;

    // 选中状态
    public static Item selectedDecompose = null;
    /**
     * Always paired with selectedDecompose: buildDecompose re-matches it against a freshly fetched
     * option list and clears both when the item is no longer offered.
     */
    public static AnvilRecipes.DecomposeItemOption selectedDecomposeOption = null;
    public static InnerArmor selectedEquip = null;
    public static Item selectedPatch = null;

    /**
     * Computed once in the constructor; RecipeRow reads it through getWinW to size its text.
     */
    private final int winW;

    /**
     * Holds every widget of the current tab, and is destroyed and replaced on each rebuild.
     */
    private Group content;

    private ScrollPane pane;
    /**
     * Set only by buildList; rebuild applies them once the window is resized, because the pane's
     * rectangle depends on the final layout.
     */
    private float paneY, paneH;

    @Override
    public void destroy() {
        // Clearing the shared static selections here makes the next window start with empty slots,
        // while lastTab and useAlchemyEnergy are left as they are.
        selectedEquip = null;
        selectedPatch = null;
        selectedDecompose = null;
        selectedDecomposeOption = null;
        super.destroy();
    }
    public WndAnvil() {
        // The window is 200 wide in landscape and 160 otherwise, before CraftUI.winWidth adjusts
        // it.
        winW = CraftUI.winWidth(PixelScene.landscape() ? 200 : 160);
        String[] labels = {
                Messages.get(this,"tab_decompose"), Messages.get(this,"tab_repair"),
                Messages.get(this,"tab_armor"),     Messages.get(this,"tab_material")
        };
        for (String l : labels) add(new LabeledTab(l));
        // The content is built with the lastTab left over from any earlier window before that tab
        // is selected.
        rebuild();
        select(lastTab);
    }

    @Override public void select(Tab tab) {
        super.select(tab);
        int idx = tabs.indexOf(tab);
        // A rebuild happens only on a real tab change, so reselecting the current tab, or the
        // constructor's select(lastTab), does not redraw a second time.
        if (idx>=0 && idx!=lastTab){lastTab=idx; rebuild();}
    }

    private void rebuild() {
        // The scroll pane is added to the window, not to content, so it has to be removed
        // separately; tabs other than the list tabs leave it null.
        if(pane!=null){pane.destroy();remove(pane);pane=null;}
        if(content!=null){content.destroy();remove(content);}
        content=new Group(); add(content);

        float y = CraftUI.header(content, 0, Messages.get(this,"title"));
        // The balance turns yellow or red at 2 energy, the same threshold buildDecompose uses for
        // hasEnergy.
        String eCol = Dungeon.energy>=2 ? "y" : "r";
        CraftUI.textRight(content,
                CraftUI.icons(Messages.get(this,"energy", CraftUI.tag(eCol, Dungeon.energy))),
                6, winW-4, 7);

        switch(lastTab){
            case TAB_DECOMPOSE: y=buildDecompose(y); break;
            case TAB_REPAIR:    y=buildRepair(y); break;
            case TAB_ARMOR:     y=buildList(y, AnvilRecipes.getArmorRecipes()); break;
            case TAB_MATS:
            default:            y=buildList(y, AnvilRecipes.getMaterialRecipes()); break;
        }

        // The window height follows the last y returned by the tab builder, rounded up, plus a 4
        // px margin.
        resize(winW, (int)Math.ceil(y+4));
        layoutTabs();
        if(pane!=null) pane.setRect(0,paneY,winW,paneH);
    }

    // ---- 分解页签 ----
    private float buildDecompose(float y) {
        // The option list is fetched fresh on each build, and the selection is then matched
        // against it by identity, not equality.
        List<AnvilRecipes.DecomposeItemOption> allOpts = AnvilRecipes.getDecomposableItems(Dungeon.hero);

        if (selectedDecompose != null) {
            selectedDecomposeOption = null;
            for (AnvilRecipes.DecomposeItemOption o : allOpts)
                if (o.targetItem == selectedDecompose) { selectedDecomposeOption = o; break; }
            // The chosen item has left the candidate list, for example because it was consumed, so
            // the stale slot is emptied.
            if (selectedDecomposeOption == null) {
                selectedDecompose = null;
            }
        }

        boolean hasItem = selectedDecomposeOption != null;
        int baseRate = Math.round(AnvilRecipes.decomposeSuccessRate * 100);
        boolean hasEnergy = Dungeon.energy >= 2;
        boolean enableBoost = useAlchemyEnergy && hasEnergy;
        // The boost adds 30 percentage points and caps at 100: a rate of 0.6 gives 60 → 90, and
        // 0.8 gives 80 → 100. It only applies when the toggle is on and at least 2 energy is held.
        int finalRate = enableBoost ? Math.min(100, baseRate + 30) : baseRate;

        // 图标插槽
        CraftUI.Slot decompSlot = new CraftUI.Slot(){
            @Override public void onClick(){ openDecompose(WndAnvil.this); }
            @Override public boolean onLongClick(){
                if(item!=null){GameScene.show(new WndInfoItem(item));return true;}return false;
            }
        };
        decompSlot.item(selectedDecompose);
        decompSlot.setRect(4, y, 26, 26);
        content.add(decompSlot);

        // Text starts at x=34 (a 4 px margin, the 26 px slot and a 4 px gap), so its width is the
        // window width minus 34 and a 4 px right margin.
        int tw = winW-34-4;
        float top = y;

        // 信息区（标题、回收描述、成功率）
        if(hasItem){
            // Each line's y is the previous y plus the rendered height plus a small gap, so the
            // lines stack downward.
            y=CraftUI.text(content, selectedDecompose.name(),7,34,y,tw, Window.TITLE_COLOR).height()+y+2;
            y=CraftUI.text(content, CraftUI.icons(Messages.get(this,"recover",selectedDecomposeOption.info.matSummary())),6,34,y,tw,-1).height()+y+2;

            String rateStr = enableBoost
                    ? Messages.get(this,"rate_bonus", CraftUI.pct(finalRate), baseRate+"%")
                    : Messages.get(this,"rate", CraftUI.pct(finalRate));
            y=CraftUI.text(content, rateStr,5,34,y,tw,0xBBBBBB).height()+y;
        } else {
            y=CraftUI.text(content, Messages.get(this,"pick_hint"),6,34,y,tw,-1).height()+y+2;

            // With nothing selected, the number of candidates is shown, or a "none" message when
            // the list is empty.
            String reason = allOpts.isEmpty()? Messages.get(this,"count_none") : Messages.get(this,"count", allOpts.size());
            y=CraftUI.text(content, reason,5,34,y,tw, 0xBBBBBB).height()+y+1;

            // 显示基础成功率与增益（即便没选中也显示）
            String rateStr = enableBoost
                    ? Messages.get(this,"base_rate_bonus", CraftUI.pct(finalRate), baseRate+"%")
                    : Messages.get(this,"base_rate", CraftUI.pct(finalRate));
            y=CraftUI.text(content, rateStr,5,34,y,tw,0xBBBBBB).height()+y;
        }

        // 信息区不低于插槽高度
        y = Math.max(top+26, y) + 5;

        // 规则说明（始终显示）
        y=CraftUI.text(content, Messages.get(this,"rule_success")+"\n"+Messages.get(this,hasItem?"rule_fail":"rule_fail_short"),5,4,y,winW-8,0xBBBBBB).height()+y+4;

        // 灵气增益
        String eLine = hasEnergy
                ? Messages.get(this,"energy_toggle")
                : Messages.get(this,"energy_low", Dungeon.energy);
        y=CraftUI.text(content, CraftUI.icons(eLine),5,4,y,winW-8,0xBBBBBB).height()+y+2;

        // 灵气选择框
        boolean finalEnableBoost = enableBoost;
        RedButton energySelectBox = new RedButton(Messages.get(this,"energy_box")) {
            @Override
            public void onClick() {
                // The click flips the boost state as it was drawn when the window was built, then
                // redraws. With energy below 2 the button is disabled, so it cannot be turned on.
                useAlchemyEnergy = !finalEnableBoost;
                refresh(WndAnvil.this);
            }
        };
        energySelectBox.icon(CraftUI.energyToggleIcon(enableBoost));
        energySelectBox.enable(hasEnergy);
        energySelectBox.setRect(4,y,winW-8,18);
        content.add(energySelectBox);
        y+=18+2;

        // 操作按钮
        RedButton actBtn=new RedButton(Messages.get(this,hasItem?"decompose":"pick")){
            @Override public void onClick(){
                // The option is copied and the selection cleared before decompose runs, so the
                // refresh that follows does not show the item that was just consumed.
                AnvilRecipes.DecomposeItemOption opt = selectedDecomposeOption;
                if (opt != null) {
                    selectedDecompose = null;
                    selectedDecomposeOption = null;
                    AnvilRecipes.decompose(Dungeon.hero, opt, useAlchemyEnergy);
                    refresh(WndAnvil.this);
                } else {
                    openDecompose(WndAnvil.this);
                }
            }
        };
        // Enabled either to decompose the chosen item or to open the picker, which is only useful
        // if at least one candidate exists.
        actBtn.enable(hasItem || !allOpts.isEmpty());
        actBtn.setRect(4,y,winW-8,20);
        content.add(actBtn);
        y+=20;

        return y;
    }

    // ---- 修复页签 ----
    private float buildRepair(float y){
        // A selected armor that is no longer in the hero's belongings is dropped; the same check
        // applies to the patch material, which is also dropped when its stack is used up.
        if(selectedEquip!=null&&Dungeon.hero!=null&&!Dungeon.hero.belongings.contains(selectedEquip))
            selectedEquip=null;
        if(selectedPatch!=null){
            if(selectedPatch.quantity()<=0) selectedPatch=null;
            else if(Dungeon.hero!=null&&!Dungeon.hero.belongings.contains(selectedPatch)) selectedPatch=null;
        }
        CraftUI.Slot sE=new CraftUI.Slot(){
            @Override public void onClick(){ openRepairSelector(WndAnvil.this); }
            @Override public boolean onLongClick(){
                if(item!=null){GameScene.show(new WndInfoItem(item));return true;}return false;
            }
        };
        sE.item(selectedEquip); sE.setRect(4, y, 26, 26); content.add(sE);

        RenderedTextBlock plus=PixelScene.renderTextBlock("+",9);
        plus.hardlight(0xBBBBBB);
        // 在两个插槽之间垂直居中
        plus.setPos(37 - plus.width()/2, y + (26 - plus.height())/2);
        PixelScene.align(plus);
        content.add(plus);

        CraftUI.Slot sP=new CraftUI.Slot(){
            @Override public void onClick(){ openPatchSelector(WndAnvil.this); }
            @Override public boolean onLongClick(){
                if(item!=null){GameScene.show(new WndInfoItem(item));return true;}return false;
            }
        };
        sP.item(selectedPatch); sP.setRect(44, y, 26, 26); content.add(sP);

        // The info column starts at x=74, just past the second slot, which ends at 70.
        int tw=winW-74-4; float infoY=y;
        Class<? extends MaterialItem> needCls=null;
        boolean needRepair=false, hasMatOk=false;

        // 信息区
        if(selectedEquip!=null){
            infoY=CraftUI.text(content, selectedEquip.name()+" · "+Item.tierName(selectedEquip.tier),6,74,y,tw, Window.TITLE_COLOR).height()+y+2;
            int curD=(int)selectedEquip.durability;
            int maxD=(int)selectedEquip.maxDurability;
            // Durability colouring works in whole percent: 30/80 gives 37.5 → 38, which falls in
            // the 25-49 band and shows orange. A zero maximum counts as 0%.
            int pct=maxD>0?Math.round(curD*100f/maxD):0;
            String col = pct>=75?"g":pct>=50?"y":pct>=25?"o":"r";
            String durStr = "<"+col+">"+curD+"</>";
            infoY=CraftUI.text(content, Messages.get(this,"durability",durStr,maxD),5,74,infoY,tw,-1).height()+infoY+2;
            // Below 25% the bar uses a fixed red instead of CraftUI.pctColor.
            CraftUI.bar(content,74,infoY,tw, maxD>0?curD/(float)maxD:0, pct>=25?CraftUI.pctColor(pct):0xFF5544);
            infoY+=3;
            needCls=getRequiredMatClass(selectedEquip);
            needRepair=selectedEquip.durability<selectedEquip.maxDurability;
            // Repair is possible only when the armor is damaged and a patch of the required class
            // with a positive quantity is selected.
            hasMatOk=needRepair&&selectedPatch!=null&&needCls.isInstance(selectedPatch)&&selectedPatch.quantity()>0;
        } else {
            infoY=CraftUI.text(content, Messages.get(this,"repair_hint"),6,74,y,tw,-1).height()+y+2;
            infoY+=CraftUI.text(content, CraftUI.icons(Messages.get(this,"repair_mats")),5,74,infoY,tw, 0xBBBBBB).height();
        }
        y=Math.max(y+26,infoY)+5;

        // 所需材料与状态
        if(selectedEquip!=null){
            float pctR=getRestorePercent(selectedEquip);
            String matName=getMaterialName(needCls);
            // This preview truncates, while performRepair adds the exact float: a tier-4 armor
            // with a maximum of 50 shows +32 but restores 32.5, capped at the maximum.
            int add=(int)(selectedEquip.maxDurability*pctR);
            y=CraftUI.text(content, CraftUI.icons(Messages.get(this,"need_mat",
                            CraftUI.tag("y",matName),
                            CraftUI.tag("g",Math.round(pctR*100)+"%"),
                            CraftUI.tag("g","+"+add))),
                    5,4,y,winW-8,0xBBBBBB).height()+y+3;

            String status;
            // The statuses are checked in order: full armor first, then no material, then the
            // wrong material class, and otherwise ready.
            if(!needRepair) status=Messages.get(this,"status_full");
            else if(selectedPatch==null) status=Messages.get(this,"status_no_mat",CraftUI.tag("y",matName));
            else if(!needCls.isInstance(selectedPatch)) status=Messages.get(this,"status_wrong_mat",CraftUI.tag("y",matName));
            else status=Messages.get(this,"status_ok");
            y=CraftUI.text(content, CraftUI.icons(status),6,4,y,winW-8,-1).height()+y+5;
        } else {
            y=CraftUI.text(content, Messages.get(this,"repair_steps"),5,4,y,winW-8,0xBBBBBB).height()+y+5;
        }

        String btnTxt;
        if(hasMatOk) btnTxt=Messages.get(this,"repair");
        else if(selectedEquip==null) btnTxt=Messages.get(this,"pick_armor");
        else if(!needRepair) btnTxt=Messages.get(this,"repair");
        else btnTxt=Messages.get(this,"pick_mat");
        // Copied into an effectively final local so the anonymous button sees the state the tab
        // was built with.
        boolean can=hasMatOk;
        RedButton btn=new RedButton(btnTxt){
            @Override public void onClick(){
                if(can){
                    if(performRepair(Dungeon.hero, selectedEquip, selectedPatch)){
                        // When the last unit was used, another stack of the matching class is
                        // picked automatically if the hero carries one.
                        if(selectedPatch!=null&&selectedPatch.quantity()<=0) selectedPatch=null;
                        if(selectedEquip!=null&&selectedPatch==null) autoSelectMaterialForEquip();
                        refresh(WndAnvil.this);
                    }
                }
                else if(selectedEquip==null) openRepairSelector(WndAnvil.this);
                else openPatchSelector(WndAnvil.this);
            }
        };
        // A full armor leaves the button disabled with the "repair" label; with no armor chosen it
        // stays enabled so it can open the armor picker.
        btn.enable(selectedEquip==null||needRepair);
        btn.setRect(4,y,winW-8,20);
        content.add(btn);
        y+=20;
        return y;
    }

    // ---- 护甲/材料列表页签 ----
    private float buildList(float y, List<CraftingRecipe> list){
        // The empty case creates no pane, so rebuild's pane stays null and the message is laid out
        // in content.
        if(list.isEmpty()){
            y+=6;
            y=CraftUI.text(content, Messages.get(this,"no_recipes"),6,4,y,winW-8,0xBBBBBB).height()+y+6;
            return y;
        }
        // Rows are stacked in a scrollable component; the pane itself is positioned later by
        // rebuild using paneY and paneH.
        Component g=new Component(); add(pane=new ScrollPane(g));
        float ry=0;
        for(CraftingRecipe r:list){
            RecipeRow row=new RecipeRow(r, winW);
            row.setRect(0, ry, winW, row.rowH); g.add(row); ry+=row.rowH;
        }
        // The visible list height is capped at 117 px, and longer lists scroll inside the pane.
        g.setSize(winW, ry); paneY=y; paneH=Math.min(ry,117); y+=paneH;
        return y;
    }

    // ---- 配方行 ----
    public class RecipeRow extends Component{
        private final RenderedTextBlock name,req; private final RedButton btn;
        private final CraftUI.Slot slot; final float rowH;
        public RecipeRow(CraftingRecipe r, float tw){
            boolean ok=Dungeon.hero!=null&&r.canCraft(Dungeon.hero);
            Item sample=r.createSampleOutput();
            slot=new CraftUI.Slot(sample,false){@Override public void onClick(){
                if(sample!=null) GameScene.show(new WndInfoItem(sample));
            }};
            slot.iconOnly(true); add(slot);
            name=PixelScene.renderTextBlock(r.getName(),6); if(ok) name.hardlight(Window.TITLE_COLOR); else name.alpha(0.6f); add(name);
            req=PixelScene.renderTextBlock(5);
            String tag=ok?"g":"r";
            Iterable<String> ns=r.getIngredientNames(); StringBuilder sb=new StringBuilder();
            // Joins the ingredient names with ", " and adds no separator after the last one.
            for(Iterator<String>it=ns.iterator();it.hasNext();){sb.append(it.next());if(it.hasNext())sb.append(", ");}
            req.text(CraftUI.icons(Messages.get(WndAnvil.class,"requires",CraftUI.tag(tag,sb.toString()))));
            req.hardlight(0xBBBBBB); add(req);
            btn=new RedButton(Messages.get(WndAnvil.class,ok?"forge":"missing"),6){
                // The window is redrawn only when craft reports success.
                @Override public void onClick(){ if(r.craft(Dungeon.hero)) refresh(WndAnvil.this); }
            };
            btn.enable(ok); add(btn);
            // Leaves room for the icon column on the left and the button column on the right. The
            // row height is at least 24 px, or the two text blocks plus 3/1/3 px spacing if
            // taller.
            int w=getWinW(WndAnvil.this)-64; name.maxWidth(w); req.maxWidth(w);
            rowH=Math.max(24,3+name.height()+1+req.height()+3);
        }

        @Override public void layout(){
            // Text begins after a 4 px margin and the 24 px icon column.
            super.layout();float ns=x+4+24;
            name.setPos(ns,y+3);PixelScene.align(name);req.setPos(ns,name.bottom()+1);PixelScene.align(req);
            slot.setRect(x+4,y+(height-20)/2,20,20);
            // The 30x16 button is right-aligned with a 4 px margin and vertically centred like the
            // 20x20 icon.
            btn.setRect(x+width-4-30,y+(height-16)/2,30,16);PixelScene.align(btn);
        }
    }

    /**
     * Static forwarders let the anonymous widgets and selectors reach the private instance methods
     * through an explicit window reference.
     */
    public static int getWinW(WndAnvil w){return w.winW;}
    public static void openDecompose(WndAnvil w){w.openDecomposeItemSelector();}
    public static void openRepairSelector(WndAnvil w){w.openRepairEquipSelector();}
    public static void openPatchSelector(WndAnvil w){w.openPatchMaterialSelector();}
    public static void refresh(WndAnvil w){w.rebuild();}
    public static void autoSelectPatch(WndAnvil w){w.autoSelectMaterialForEquip();}
    public static boolean performRepair2(WndAnvil w,Hero h,InnerArmor e,Item p){return w.performRepair(h,e,p);}

    private String getMaterialName(Class<? extends MaterialItem> c){
        // Creates a throwaway material instance through reflection only to read its display name;
        // any exception falls back to a generic message.
        try { return c.newInstance().name(); }
        catch (Exception e){ return Messages.get(this,"repair_mat_fallback"); }
    }
    private Class<? extends MaterialItem> getRequiredMatClass(InnerArmor a){
        // QuiltedArmor or tier 1 needs cloth, BoiledLeatherArmor or tier 2 needs leather, and
        // every other armor needs iron chunks.
        if(a instanceof QuiltedArmor||a.tier==1) return ClothMaterial.class;
        if(a instanceof BoiledLeatherArmor||a.tier==2) return LeatherMaterial.class;
        return IronChunk.class;
    }
    private float getRestorePercent(InnerArmor a){
        int t=a.tier;
        // Tier 4 restores 65% of maximum durability, tier 5 restores 40%, and every other tier
        // restores fully.
        if(t==4) return 0.65f;
        if(t==5) return 0.40f;
        return 1.0f;
    }

    // ---- 选择弹窗 ----
    private void openDecomposeItemSelector(){
        // The candidate list is captured when the picker opens, and both the filter and the
        // selection match by identity against it.
        final List<AnvilRecipes.DecomposeItemOption> allOpts=AnvilRecipes.getDecomposableItems(Dungeon.hero);
        GameScene.selectItem(new WndBag.ItemSelector(){
            @Override public boolean itemSelectable(Item item){
                for(AnvilRecipes.DecomposeItemOption o:allOpts) if(o.targetItem==item) return true;
                return false;
            }
            @Override public void onSelect(Item item){
                // A null item means the picker was cancelled, so the current selection is kept.
                if(item==null) return;
                for(AnvilRecipes.DecomposeItemOption o:allOpts) if(o.targetItem==item){
                    selectedDecompose=item; selectedDecomposeOption=o; refresh(WndAnvil.this); break;
                }
            }
            @Override public String textPrompt(){return Messages.get(WndAnvil.class,"prompt_decompose");}
        });
    }
    private void openPatchMaterialSelector(){
        GameScene.selectItem(new WndBag.ItemSelector(){
            // Any material can be picked; a mismatch with the armor is reported by the repair
            // status instead of being filtered out here.
            @Override public boolean itemSelectable(Item item){return item instanceof MaterialItem;}
            @Override public void onSelect(Item item){
                if(item instanceof MaterialItem){selectedPatch=item;refresh(WndAnvil.this);}
            }
            @Override public String textPrompt(){return Messages.get(WndAnvil.class,"prompt_mat");}
        });
    }
    private void openRepairEquipSelector(){
        GameScene.selectItem(new WndBag.ItemSelector(){
            @Override public boolean itemSelectable(Item item){
                return item instanceof InnerArmor &&((InnerArmor)item).isRepairable();
            }
            @Override public void onSelect(Item item){
                if(item instanceof InnerArmor &&((InnerArmor)item).isRepairable()){
                    // Picking an armor also tries to fill the patch slot with the matching
                    // material before redrawing.
                    selectedEquip=(InnerArmor)item; autoSelectPatch(WndAnvil.this); refresh(WndAnvil.this);
                }
            }
            @Override public String textPrompt(){return Messages.get(WndAnvil.class,"prompt_armor");}
        });
    }
    private void autoSelectMaterialForEquip(){
        if(selectedEquip==null||Dungeon.hero==null) return;
        Class<? extends MaterialItem> c=getRequiredMatClass(selectedEquip);
        Item m=Dungeon.hero.belongings.getItem(c);
        // The previous patch is replaced only when a usable stack is found; otherwise it stays as
        // it was.
        if(m!=null&&m.quantity()>0) selectedPatch=m;
    }

    private boolean performRepair(Hero h, InnerArmor eq, Item mat){
        // The checks run in order, and each one that fails returns false without changing
        // anything; all but the first also log a warning.
        if(h==null||eq==null||mat==null||!eq.isRepairable()) return false;
        if(eq.durability>=eq.maxDurability){GLog.w(Messages.get(this,"repair_already_full"));return false;}
        Class<? extends MaterialItem> needCls=getRequiredMatClass(eq);
        if(!needCls.isInstance(mat)){GLog.w(Messages.get(this,"repair_need_mat",getMaterialName(needCls)));return false;}
        if(mat.quantity()<=0){GLog.w(Messages.get(this,"repair_no_mat"));return false;}
        // The material is detached before durability changes; buildRepair's button then clears
        // selectedPatch if its quantity has reached zero.
        mat.detach(h.belongings.backpack);
        float restore=eq.maxDurability*getRestorePercent(eq);
        // The restored amount is a fraction of the maximum, clamped so durability never exceeds
        // the maximum.
        eq.durability=Math.min(eq.maxDurability,eq.durability+restore);
        // Only visual, sound and log feedback follows; the repair itself is already applied.
        h.sprite.operate(h.pos);
        Sample.INSTANCE.play("sounds/sturdy.mp3");
        h.sprite.emitter().start(Speck.factory(2),0.10f,10);
        GLog.p(Messages.get(this,"repaired",mat.name(),eq.name()));
        return true;
    }
}

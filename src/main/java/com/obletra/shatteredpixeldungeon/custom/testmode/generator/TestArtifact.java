/*
 * Builds an artifact or trinket picked in a settings window and gives it to the hero. The GIVE
 * action opens SettingsWindow. Its tabs, icon slots, level bar and curse toggle write straight
 * into the outer item's category, artifact_id, level and cursed fields, and storeInBundle and
 * restoreFromBundle keep those fields across saves. The create button calls createItem, which
 * reads the same fields, picks the class from currentList and applies level and curse by item
 * kind. It then collects the item or drops it.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.Challenges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestUi;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.artifacts.AlchemistsToolkit;
import com.obletra.shatteredpixeldungeon.items.artifacts.Artifact;
import com.obletra.shatteredpixeldungeon.items.artifacts.CapeOfThorns;
import com.obletra.shatteredpixeldungeon.items.artifacts.ChaliceOfBlood;
import com.obletra.shatteredpixeldungeon.items.artifacts.CloakOfShadows;
import com.obletra.shatteredpixeldungeon.items.artifacts.DriedRose;
import com.obletra.shatteredpixeldungeon.items.artifacts.EtherealChains;
import com.obletra.shatteredpixeldungeon.items.artifacts.HornOfPlenty;
import com.obletra.shatteredpixeldungeon.items.artifacts.LloydsBeacon;
import com.obletra.shatteredpixeldungeon.items.artifacts.MasterThievesArmband;
import com.obletra.shatteredpixeldungeon.items.artifacts.SandalsOfNature;
import com.obletra.shatteredpixeldungeon.items.artifacts.TalismanOfForesight;
import com.obletra.shatteredpixeldungeon.items.artifacts.TimekeepersHourglass;
import com.obletra.shatteredpixeldungeon.items.artifacts.UnstableSpellbook;
import com.obletra.shatteredpixeldungeon.items.trinkets.ChaoticCenser;
import com.obletra.shatteredpixeldungeon.items.trinkets.CrackedSpyglass;
import com.obletra.shatteredpixeldungeon.items.trinkets.DimensionalSundial;
import com.obletra.shatteredpixeldungeon.items.trinkets.ExoticCrystals;
import com.obletra.shatteredpixeldungeon.items.trinkets.EyeOfNewt;
import com.obletra.shatteredpixeldungeon.items.trinkets.FerretTuft;
import com.obletra.shatteredpixeldungeon.items.trinkets.MimicTooth;
import com.obletra.shatteredpixeldungeon.items.trinkets.MossyClump;
import com.obletra.shatteredpixeldungeon.items.trinkets.ParchmentScrap;
import com.obletra.shatteredpixeldungeon.items.trinkets.PetrifiedSeed;
import com.obletra.shatteredpixeldungeon.items.trinkets.RatSkull;
import com.obletra.shatteredpixeldungeon.items.trinkets.SaltCube;
import com.obletra.shatteredpixeldungeon.items.trinkets.ShardOfOblivion;
import com.obletra.shatteredpixeldungeon.items.trinkets.ThirteenLeafClover;
import com.obletra.shatteredpixeldungeon.items.trinkets.TrapMechanism;
import com.obletra.shatteredpixeldungeon.items.trinkets.Trinket;
import com.obletra.shatteredpixeldungeon.items.trinkets.TrinketCatalyst;
import com.obletra.shatteredpixeldungeon.items.trinkets.VialOfBlood;
import com.obletra.shatteredpixeldungeon.items.trinkets.WondrousResin;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

public class TestArtifact extends TestGenerator {

{
image = ItemSpriteSheet.ARTIFACT_HOLDER;
}

/* ================= Artifact 列表（固定第一个分类） ================= */

private Class<? extends Item>[] artifactList() {
// The position in this array is the value stored in artifact_id and saved in the bundle, so
// reordering entries changes which item a saved selection builds.
return new Class[]{
AlchemistsToolkit.class,
CapeOfThorns.class,
ChaliceOfBlood.class,
CloakOfShadows.class,
DriedRose.class,
EtherealChains.class,
HornOfPlenty.class,
LloydsBeacon.class,
MasterThievesArmband.class,
SandalsOfNature.class,
TalismanOfForesight.class,
TimekeepersHourglass.class,
UnstableSpellbook.class
};
}

private Class<? extends Item>[] vanillaTrinketList() {
// With 18 entries against 13 artifacts, this list's length sets how many slot buttons the window
// creates.
return new Class[]{
RatSkull.class,
ParchmentScrap.class,
PetrifiedSeed.class,
ThirteenLeafClover.class,
MossyClump.class,
VialOfBlood.class,
MimicTooth.class,
EyeOfNewt.class,
WondrousResin.class,
SaltCube.class,
ExoticCrystals.class,
TrapMechanism.class,
ShardOfOblivion.class,
ChaoticCenser.class,
DimensionalSundial.class,
FerretTuft.class,
CrackedSpyglass.class,
TrinketCatalyst.class
};
}

/* ================= current list ================= */

private int category = 0;
/**
 * An index into currentList() that both tabs share. It is reset to 0 when the tab changes, and
 * clamped again by rebuildIcons, updateText and createItem.
 */
private int artifact_id = 0;
/**
 * Set by the level bar within 0 to 10. Artifacts take at most 10 upgrades, trinkets are capped at
 * 3, and other items get the value unchanged.
 */
private int level = 0;

private boolean cursed = false;

/**
 * A category of 0 selects artifacts; any other value selects trinkets.
 */
private Class<? extends Item>[] currentList() {
return category == 0
? artifactList()
: vanillaTrinketList();
}

/* ================= create ================= */
private void createItem() {

    Class<? extends Item>[] list = currentList();
    // Only the upper end is clamped, so a stale id still picks a real class: an id of 15 against
    // the 13 artifacts picks index 12.
    Class<? extends Item> cls =
            list[Math.min(artifact_id, list.length - 1)];

    Item item = Reflection.newInstance(cls);
    // If the class cannot be instantiated, nothing is given and nothing is logged.
    if (item == null) return;

    // ======== Artifact ========
    if (item instanceof Artifact) {

        Artifact artifact = (Artifact) item;

        // 升级
        for (int i = 0; i < Math.min(level, 10); i++) {
            // Each pass is one upgrade, so level 6 calls upgrade six times on a fresh artifact.
            artifact.upgrade();
        }

        // 诅咒
        artifact.cursed = cursed;
        
        // A challenge-blocked item is thrown away after it has been upgraded and cursed. It is
        // neither identified nor given, and no message is shown.
        if (Challenges.isItemBlocked(artifact)) return;
        
        artifact.identify();
    }
    // ======== Trinket ========
    else if (item instanceof Trinket) {

        Trinket t = (Trinket) item;

        // Trinket 等级通常 0～3（跟 upgrade 不同）
        t.level(Math.min(level, 3));

        // Set after the level so the result holds whatever level() does.
        t.cursed = cursed;

        if (Challenges.isItemBlocked(t)) return;
        
        t.identify();
    }
    // ======== Other Item ========
    else {

        // Items that are neither artifact nor trinket get the raw level with no cap.
        item.level(level);
        item.cursed = cursed;

        item.identify();
    }

    // When collect fails, the item is dropped at curUser, falling back to Dungeon.hero. Only a
    // successful collect logs the obtained message.
    if (!item.collect()) {
        item.doDrop(Item.curUser != null
                ? Item.curUser
                : Dungeon.hero);
    } else {
        GLog.i(Messages.get(TestArtifact.class, "obtained", item.name()));
    }
}

/* ================= GEN UI ================= */

@Override
public ArrayList<String> actions(Hero hero) {
return super.actions(hero);
}

@Override
public void execute(Hero hero, String action) {
super.execute(hero, action);

// These are set before the window opens, so createItem's drop path has a user even when create is
// pressed later.
Item.curUser = hero;
Item.curItem = this;

// Only GIVE opens the window; other actions are handled by super alone.
if (action.equals("GIVE")) {
GameScene.show(new SettingsWindow());
}
}

/* ================= Bundle ================= */

private static final String CATEGORY = "category";
/**
 * These keys must stay stable, or saved selections restore as whatever the bundle returns for a
 * missing key. The curse key differs from the field name.
 */
private static final String ARTIFACT_ID = "artifact_id";
private static final String CURSED = "is_cursed";
private static final String LEVEL = "level";

@Override
public void restoreFromBundle(Bundle b) {
super.restoreFromBundle(b);
category = b.getInt(CATEGORY);
artifact_id = b.getInt(ARTIFACT_ID);
cursed = b.getBoolean(CURSED);
level = b.getInt(LEVEL);

}

@Override
public void storeInBundle(Bundle b) {
super.storeInBundle(b);
b.put(CATEGORY, category);
b.put(ARTIFACT_ID, artifact_id);
b.put(CURSED, cursed);
b.put(LEVEL, level);

}

/* ================= SettingsWindow ================= */

public class SettingsWindow extends Window {

/**
 * A snapshot of currentList(). It must be refreshed through buildItemArray whenever category
 * changes, before rebuildIcons or updateText read it.
 */
private Class<? extends Item>[] all; // 当前分类物品列表

/**
 * One slot per index up to the longer list. The slots are reused across tabs, and those past the
 * current list are hidden.
 */
private final ArrayList<TestUi.SlotBtn> iconButtons = new ArrayList<>();

private final int winW = TestUi.subWidth();

private TestUi.PillBtn b_tabArtifact;
private TestUi.PillBtn b_tabTrinket;

private RenderedTextBlock t_selected;

private TestUi.StepLevelBar levelBar;

private RedButton b_hub;

private TestUi.ToggleBox c_curse;

private RedButton b_create;

public SettingsWindow() {
super();
// This has to run first, because slot clicks, rebuildIcons and updateText all index into all.
buildItemArray();

b_tabArtifact = new TestUi.PillBtn(
        Messages.get(TestArtifact.class, "tab_artifact"),6) {
@Override
public void onClick() {
selectCategory(0);
}
};
add(b_tabArtifact);

b_tabTrinket = new TestUi.PillBtn(
        Messages.get(TestArtifact.class, "tab_trinket"),6) {
@Override
public void onClick() {
selectCategory(1);
}
};
add(b_tabTrinket);

// icon buttons（最多取两类最大值）
int max = Math.max(
    artifactList().length,
    vanillaTrinketList().length
);
for (int i = 0; i < max; i++) {

final int idx = i;

TestUi.SlotBtn b = new TestUi.SlotBtn() {
@Override
public void onClick() {
// Guards slots past the current list, for example index 14 while the 13-artifact tab is open.
if (idx >= all.length) return;
artifact_id = idx;
refreshIconHighlight();
updateText();
super.onClick();
}
};
add(b);
iconButtons.add(b);
}

t_selected = PixelScene.renderTextBlock("", 6);
t_selected.maxWidth(winW);
t_selected.hardlight(TITLE_COLOR);
add(t_selected);

// Starts at the saved level within 0 to 10, with step stops at 0, 3, 6 and 10. The callback writes
// the chosen value straight into the outer level field.
levelBar = new TestUi.StepLevelBar(
        level,
        0,
        10,
        new int[]{0,3,6,10},
        (lv) -> applyLevel(lv));
add(levelBar);

b_hub = TestUi.returnHubButton(this);
add(b_hub);

c_curse = new TestUi.ToggleBox(
        Messages.get(TestArtifact.class, "curse_chk"),6) {
@Override
public void onClick() {
super.onClick();
// Reads the state after super.onClick has toggled it, so cursed mirrors what the box shows.
cursed = checked();
}
};
// Starts from the saved flag so the box matches what createItem will use.
c_curse.checked(cursed);
add(c_curse);

b_create = new RedButton(
        Messages.get(TestArtifact.class, "btn_create"),6) {
@Override
public void onClick() {
createItem();
}
};
add(b_create);

// Icons are rebuilt before updateText, because rebuildIcons clamps artifact_id and updateText
// triggers the first layout.
refreshTabs();
rebuildIcons();
updateText();
}

private void applyLevel(int lv) {
level = lv;
}

void onLevelSelected(int lv) {
applyLevel(lv);
}

/* ================= 列表构建 ================= */

private void buildItemArray() {
all = currentList();
}

/* ================= Icon 构建 / 选中刷新 ================= */

private void rebuildIcons() {

    int n = all.length;

    // 保证 id 合法
    artifact_id = Math.max(0, Math.min(artifact_id, n - 1));

    for (int i = 0; i < iconButtons.size(); i++) {

        TestUi.SlotBtn b = iconButtons.get(i);

        if (i < n) {

            b.active = true;
            b.visible = true;

            // 1. 取旧 icon（如果有）
            Image oldIcon = b.icon();

            // 2. 创建新的 ItemSprite
            Item dummy = Reflection.newInstance(all[i]);

            // Falls back to a toolkit so the slot still shows a sprite.
            if (dummy == null) {
                dummy = new AlchemistsToolkit();
            }

            // 3. 用 ItemSprite 显示
            ItemSprite sprite = new ItemSprite(dummy);
            sprite.scale.set(1f);

            b.icon(sprite);

            // 4. destroy 旧 image（非常重要）
            if (oldIcon != null) {
                // The previous icon is destroyed only after the new one is in place, since every
                // rebuild swaps in a fresh sprite per slot.
                oldIcon.destroy();
            }

            // 5. 设置选中态
            b.setSelected(i == artifact_id);

        } else {

            b.active = false;
            b.visible = false;
        }
    }
}

private void refreshIconHighlight() {
// Touches only slots within the current list; hidden slots keep whatever selection state they had.
for (int i = 0; i < all.length && i < iconButtons.size(); i++) {
iconButtons.get(i).setSelected(i == artifact_id);
}
}

/* ================= Tab ================= */

private void refreshTabs() {
b_tabArtifact.setSelected(category == 0);
b_tabTrinket.setSelected(category == 1);
}

private void selectCategory(int cat) {
// Clicking the active tab again keeps the current selection instead of resetting it to the first
// item.
if (category == cat) return;
category = cat;
artifact_id = 0;
refreshTabs();
buildItemArray();
rebuildIcons();
updateText();
}

/* ================= 文本更新 ================= */

private void updateText() {

int n = all.length;
// Clamped again so the lookup below stays in range even if artifact_id was set elsewhere.
int id = Math.min(artifact_id, n - 1);

Class<? extends Item> cls = all[id];

Item tmp = Reflection.newInstance(cls);
String title = (tmp != null) ? tmp.name() : "";

t_selected.text(Messages.get(TestArtifact.class, "selected_fmt", title));

// Layout is redone on each text change because the wrapped text's height moves everything below
// it.
doLayout();
}

/* ================= doLayout ================= */

private void doLayout() {

float y = 2;

// ========= Tabs =========
float w2 = (winW - 2) / 2f;
b_tabArtifact.setRect(0, y, w2, 13);
b_tabTrinket.setRect(w2 + 2, y, w2, 13);
y = b_tabArtifact.bottom() + 2;

// ========= Icons =========
int size = 18;
int gap = 2;
// At least 4 columns; a winW of 120 gives 120 / 20 = 6 columns.
int iconCols = Math.max(4, winW / (size + gap));

int total = all.length;
// Ceiling division: 13 items in 6 columns give (12 / 6) + 1 = 3 rows.
int rows = (total == 0)
?1
:((total - 1) / iconCols + 1);

for (int i = 0; i < total && i < iconButtons.size(); i++) {

// c is the row and r the column within that row.
int c = i / iconCols;
int r = i % iconCols;

// Full rows use iconCols slots. The last row holds the remainder, so 13 items in 6 columns leave 1
// slot there, centred by the next lines.
int maxCol = (c + 1 < rows)
        ?iconCols
        :(total - (rows - 1) * iconCols);

float rowW = maxCol * size + (maxCol - 1) * gap;
float left = (winW - rowW) / 2f;

iconButtons.get(i).setRect(
        left + r * (size + gap),
        y + c * (size + gap),
        size,
        size
);
}

// Moves past the icon grid: 3 rows of 18 with 2 gaps of 2 add 58, plus a 2 margin.
y += rows * size + (rows - 1) * gap + 2;

// ========= Selected =========
t_selected.setPos(0, y);
y = t_selected.bottom() + 2;

// ========= Level Bar =========
levelBar.setRect(0, y, winW, 14);
y = levelBar.bottom() + 2 + 1;

// ========= Bottom row: HUB | CURSE | CREATE =========
float gap3 = 2;
// Three equal widths with two gaps. The create button takes whatever is left so rounding never
// leaves a gap at the right edge.
float bw = (winW - gap3 * 2) / 3f;
float bh = 16;

b_hub.setRect(0, y, bw, bh);
c_curse.setRect(bw + gap3, y, bw, bh);
b_create.setRect(bw * 2f + gap3 * 2f, y, winW - bw * 2f - gap3 * 2f, bh);

// The window height follows the bottom row, so it grows or shrinks with the icon rows and text.
resize(winW, (int) (b_create.bottom() + 2));
}
}
}

/*
 * Lets a test-mode player create any firearm, bullet or gun module with a chosen level, curse
 * state and, for bullets, stack size. Using the GIVE action fills three shared static class lists
 * once, by scanning compiled classes, then source folders, then a fixed list of known classes, and
 * opens SettingsWindow. The window's tabs set the category, the icon grid sets the selected index
 * into that category's list, and the bars and toggles write back into fields of the outer item.
 * The create button builds a fresh instance of the selected class by reflection and hands it to
 * the hero, or drops it. The chosen settings are saved with the item, so they are still set the
 * next time the window opens.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestUi;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.ChapuRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.DoubleDiceGun;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.HenryRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.HuntingRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.LightSMG;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.MiaowMiaowGun;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.MivesBeta;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Revolver;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.SniperRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.WeissRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.BasicBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.CatalystBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.ExplosiveBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.FelBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.GooBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.HighViscousBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.NightBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.ViscousBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModule;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels.Choke;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels.LongBarrel;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels.Silencer;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips.ErgonomicGrip;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips.HeavyGrip;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips.RibbonGrip;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.magazines.ExtendedMag;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.AmmoPouch;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.BalancedStock;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.HeavyStock;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.Pad;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes.AuxiliarySight;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes.MediumSight;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes.OpticalSight;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.tacticalmodules.ChromaDice;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.tacticalmodules.LaserSight;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.CompositeTagSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms32;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.Bundle;
import com.watabou.utils.Reflection;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * A usable item that draws its own icon from the composite tag sheet, through the two
 * CustomItemTexture overrides at the end of the class.
 */
public class TestFirearm extends TestGenerator implements CustomItemTexture {

    /**
     * Class lists shared by every instance and filled only by initLists, so they are built once
     * per process. Each list holds concrete subclasses in the order they were found, and the grid
     * index in `selected` points into the list for the current category.
     */
    private static ArrayList<Class<? extends Firearm>> firearmList = new ArrayList<>();
    private static ArrayList<Class<? extends Bullet>> bulletList = new ArrayList<>();
    private static ArrayList<Class<? extends GunModule>> gunmoduleList = new ArrayList<>();

    /**
     * Loaded by name so this class can reuse the ring generator's text keys; if the lookup yields
     * null, the message helpers below fall back to the raw key.
     */
    private static final Class<?> testRingClass =
            Reflection.forName("com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestRing");
    private static final Class<?> testRingSettingsClass =
            Reflection.forName("com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestRing$SettingsWindow");

    /**
     * Which list is active: 0 firearms, 1 bullets, 2 gun modules. total, createItem and updateText
     * do nothing for any other value.
     */
    private int category;

    /**
     * Index into the active category's list. Switching tabs resets it to 0, and rebuildItemGrid
     * clamps it to the list size.
     */
    private int selected;

    private boolean cursed;
    private int levelToGen;
    /**
     * Bar value from 1 to 10, multiplied by 10 in createItem when timesTen is set, so the largest
     * stack is 100 bullets.
     */
    private int bulletQuantity = 1;
    private boolean timesTen = false;

    /**
     * Looks up a key under the TestRing class, so this generator shows the same wording as the
     * ring generator, such as the "collect_success" and "selected" texts.
     */
    private static String getGeneratorMsg(String key, Object... args) {
        return testRingClass != null ? Messages.get(testRingClass, key, args) : key;
    }

    private static String getSettingsMsg(String key, Object... args) {
        return testRingSettingsClass != null ? Messages.get(testRingSettingsClass, key, args) : key;
    }

    /**
     * Starts with the default gun frame of the composite tag sheet named by itemTexture and
     * itemFilm.
     */
    public TestFirearm() {
        image = CompositeTagSpriteSheet.DEFAULT_GUN;
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        return super.actions(hero);
    }

    @Override
    public void execute(Hero hero, String action) {
        super.execute(hero, action);

        // Sets the shared current user and item before the window opens, because createItem drops
        // items through Item.curUser when the pack is full.
        curUser = hero;
        curItem = this;

        // initLists runs before the window is built, so the window constructor can size its icon
        // grid from lists that are already filled.
        if (action.equals("GIVE")) {
            initLists();
            GameScene.show(new SettingsWindow());
        }
    }

    /**
     * Fills the three lists in up to three passes: compiled .class files from directories on the
     * classpath, then .java files under the working directory, then a fixed list of known classes.
     * Only "file" URLs are read, so classes packed in an archive are not found by the first pass.
     * Every failure to load or inspect a class is swallowed, so a bad entry is skipped rather than
     * stopping the scan.
     */
    private static void initLists() {
        // Returns early only when all three lists already have entries; if even one is empty,
        // every pass runs again.
        if (!firearmList.isEmpty() && !bulletList.isEmpty() && !gunmoduleList.isEmpty()) {
            return;
        }

        // The firearm package is scanned flat, with no subfolders, so the bullet and gunmodule
        // folders inside it are left to their own passes below.
        try {
            Enumeration<URL> resources = Firearm.class.getClassLoader()
                    .getResources("com/obletra/shatteredpixeldungeon/items/weapon/firearm");
            while (resources.hasMoreElements()) {
                URL packageUrl = resources.nextElement();
                if (packageUrl.getProtocol().equals("file")) {
                    java.io.File packageDir = new java.io.File(packageUrl.toURI());
                    java.io.File[] files = packageDir.listFiles();
                    if (files != null) {
                        for (java.io.File file : files) {
                            String fileName = file.getName();
                            // Names with "$" are inner or anonymous classes; cutting the 6
                            // characters of ".class" from "Revolver.class" gives "Revolver".
                            if (fileName.endsWith(".class") && !fileName.contains("$")) {
                                String className = "com.obletra.shatteredpixeldungeon.items.weapon.firearm." + fileName.substring(0, fileName.length() - 6);
                                try {
                                    Class<?> clazz = Class.forName(className);
                                    // Abstract firearm classes are left out because the generator
                                    // has to create an instance of each entry.
                                    if (Firearm.class.isAssignableFrom(clazz) && !Modifier.isAbstract(clazz.getModifiers())) {
                                        //noinspection unchecked
                                        firearmList.add((Class<? extends Firearm>) clazz);
                                    }
                                } catch (Exception ignored) {}
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        try {
            Enumeration<URL> resources = Bullet.class.getClassLoader()
                    .getResources("com/obletra/shatteredpixeldungeon/items/weapon/firearm/bullet");
            while (resources.hasMoreElements()) {
                URL packageUrl = resources.nextElement();
                if (packageUrl.getProtocol().equals("file")) {
                    java.io.File packageDir = new java.io.File(packageUrl.toURI());
                    java.io.File[] files = packageDir.listFiles();
                    if (files != null) {
                        for (java.io.File file : files) {
                            String fileName = file.getName();
                            if (fileName.endsWith(".class") && !fileName.contains("$")) {
                                String className = "com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet." + fileName.substring(0, fileName.length() - 6);
                                try {
                                    Class<?> clazz = Class.forName(className);
                                    // Besides abstract classes, the Bullet base class itself is
                                    // excluded by identity.
                                    if (Bullet.class.isAssignableFrom(clazz) && clazz != Bullet.class && !Modifier.isAbstract(clazz.getModifiers())) {
                                        //noinspection unchecked
                                        bulletList.add((Class<? extends Bullet>) clazz);
                                    }
                                } catch (Exception ignored) {}
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        // Gun modules sit in nested subpackages such as barrels or grips, so this pass walks the
        // folder tree recursively through scanClassFiles.
        try {
            Enumeration<URL> resources = GunModule.class.getClassLoader()
                    .getResources("com/obletra/shatteredpixeldungeon/items/weapon/firearm/gunmodule");
            while (resources.hasMoreElements()) {
                URL packageUrl = resources.nextElement();
                if (packageUrl.getProtocol().equals("file")) {
                    java.io.File packageDir = new java.io.File(packageUrl.toURI());
                    scanClassFiles(packageDir, "com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule", gunmoduleList);
                }
            }
        } catch (Exception ignored) {
        }

        // Second pass, used when any list is still empty: it looks for source folders under the
        // working directory, from the project root ("/core/...") or from the module folder
        // ("/src/..."). Each .java name is turned into a class name and loaded from the classpath.
        if (firearmList.isEmpty() || bulletList.isEmpty() || gunmoduleList.isEmpty()) {
            String workDir = System.getProperty("user.dir");
            if (workDir != null) {
                String[] possiblePaths = {"/core/src/main/java/com/obletra/shatteredpixeldungeon/items/weapon/firearm/",
                                          "/src/main/java/com/obletra/shatteredpixeldungeon/items/weapon/firearm/"};
                for (String basePath : possiblePaths) {
                    java.io.File firearmDir = new java.io.File(workDir + basePath);
                    if (firearmDir.exists() && firearmDir.isDirectory()) {
                        java.io.File[] files = firearmDir.listFiles();
                        if (files != null) {
                            for (java.io.File file : files) {
                                String fileName = file.getName();
                                if (fileName.endsWith(".java")) {
                                    // Cuts the 5 characters of ".java", so "Revolver.java" gives
                                    // "Revolver".
                                    String className = "com.obletra.shatteredpixeldungeon.items.weapon.firearm." + fileName.substring(0, fileName.length() - 5);
                                    try {
                                        Class<?> clazz = Class.forName(className);
                                        if (Firearm.class.isAssignableFrom(clazz) && !Modifier.isAbstract(clazz.getModifiers())) {
                                            //noinspection unchecked
                                            firearmList.add((Class<? extends Firearm>) clazz);
                                        }
                                    } catch (Exception ignored) {}
                                }
                            }
                        }
                        // Bullets and gun modules are looked up as subfolders of the same firearm
                        // source folder, so they are only scanned when that folder exists.
                        java.io.File bulletDir = new java.io.File(firearmDir, "bullet");
                        if (bulletDir.exists() && bulletDir.isDirectory()) {
                            java.io.File[] bulletFiles = bulletDir.listFiles();
                            if (bulletFiles != null) {
                                for (java.io.File file : bulletFiles) {
                                    String fileName = file.getName();
                                    if (fileName.endsWith(".java")) {
                                        String className = "com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet." + fileName.substring(0, fileName.length() - 5);
                                        try {
                                            Class<?> clazz = Class.forName(className);
                                            if (Bullet.class.isAssignableFrom(clazz) && clazz != Bullet.class && !Modifier.isAbstract(clazz.getModifiers())) {
                                                //noinspection unchecked
                                                bulletList.add((Class<? extends Bullet>) clazz);
                                            }
                                        } catch (Exception ignored) {}
                                    }
                                }
                            }
                        }
                        java.io.File gunmoduleDir = new java.io.File(firearmDir, "gunmodule");
                        if (gunmoduleDir.exists() && gunmoduleDir.isDirectory()) {
                            scanJavaFiles(gunmoduleDir, "com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule", gunmoduleList);
                        }
                    }
                }
            }
        }

        // Last pass: when scanning found nothing for a category, its known classes are listed by
        // hand. These entries are what the grid shows and their order is the index order.
        if (firearmList.isEmpty()) {
            firearmList.add(MiaowMiaowGun.class);
            firearmList.add(Revolver.class);
            firearmList.add(LightSMG.class);
            firearmList.add(HenryRifle.class);
            firearmList.add(HuntingRifle.class);
            firearmList.add(SniperRifle.class);
            firearmList.add(ChapuRifle.class);
            firearmList.add(WeissRifle.class);
            firearmList.add(MivesBeta.class);
            firearmList.add(DoubleDiceGun.class);
        }

        if (bulletList.isEmpty()) {
            bulletList.add(BasicBullet.class);
            bulletList.add(CatalystBullet.class);
            bulletList.add(ExplosiveBullet.class);
            bulletList.add(NightBullet.class);
            bulletList.add(GooBullet.class);
            bulletList.add(FelBullet.class);
            bulletList.add(ViscousBullet.class);
            bulletList.add(HighViscousBullet.class);
        }

        if (gunmoduleList.isEmpty()) {
            gunmoduleList.add(LongBarrel.class);
            gunmoduleList.add(Silencer.class);
            gunmoduleList.add(Choke.class);
            gunmoduleList.add(ErgonomicGrip.class);
            gunmoduleList.add(HeavyGrip.class);
            gunmoduleList.add(RibbonGrip.class);
            gunmoduleList.add(ExtendedMag.class);
            gunmoduleList.add(Pad.class);
            gunmoduleList.add(AmmoPouch.class);
            gunmoduleList.add(BalancedStock.class);
            gunmoduleList.add(HeavyStock.class);
            gunmoduleList.add(MediumSight.class);
            gunmoduleList.add(AuxiliarySight.class);
            gunmoduleList.add(OpticalSight.class);
            gunmoduleList.add(LaserSight.class);
            gunmoduleList.add(ChromaDice.class);
        }
    }

    /**
     * Walks a compiled-class folder depth first and adds concrete GunModule subclasses to the list
     * passed in. Each subfolder name is appended to the package name, so
     * "gunmodule/barrels/Choke.class" becomes "...gunmodule.barrels.Choke".
     */
    private static void scanClassFiles(java.io.File dir, String packageName, ArrayList<Class<? extends GunModule>> list) {
        java.io.File[] files = dir.listFiles();
        if (files == null) return;

        for (java.io.File file : files) {
            if (file.isDirectory()) {
                // 递归子目录
                scanClassFiles(file, packageName + "." + file.getName(), list);
            } else if (file.getName().endsWith(".class") && !file.getName().contains("$")) {
                // Cuts the 6 characters of ".class" to get the simple class name.
                String className = packageName + "." + file.getName().substring(0, file.getName().length() - 6);
                try {
                    Class<?> clazz = Class.forName(className);
                    if (GunModule.class.isAssignableFrom(clazz) && !Modifier.isAbstract(clazz.getModifiers())) {
                        // 排除基类
                        if (!isBaseModuleClass(clazz)) {
                            //noinspection unchecked
                            list.add((Class<? extends GunModule>) clazz);
                        }
                    }
                } catch (Exception ignored) {}
            }
        }
    }

    /** 判断是否是枪械模块的基类（非具体模块） */
    private static boolean isBaseModuleClass(Class<?> clazz) {
        // Matched by simple name, so a grouping class with one of these names is excluded even if
        // it is concrete.
        String simpleName = clazz.getSimpleName();
        return simpleName.equals("GunModule") || simpleName.equals("Barrels")
                || simpleName.equals("Grips") || simpleName.equals("Magazines")
                || simpleName.equals("Postfix")
                || simpleName.equals("TacticalModules");
    }

    /**
     * Same walk as scanClassFiles, but over a .java source tree. Inner classes declared in a
     * source file get no file of their own, so they are never reached here.
     */
    private static void scanJavaFiles(java.io.File dir, String packageName, ArrayList<Class<? extends GunModule>> list) {
        java.io.File[] files = dir.listFiles();
        if (files == null) return;

        for (java.io.File file : files) {
            if (file.isDirectory()) {
                scanJavaFiles(file, packageName + "." + file.getName(), list);
            } else if (file.getName().endsWith(".java")) {
                String className = packageName + "." + file.getName().substring(0, file.getName().length() - 5);
                try {
                    Class<?> clazz = Class.forName(className);
                    if (GunModule.class.isAssignableFrom(clazz) && !Modifier.isAbstract(clazz.getModifiers())) {
                        if (!isBaseModuleClass(clazz)) {
                            //noinspection unchecked
                            list.add((Class<? extends GunModule>) clazz);
                        }
                    }
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Size of the list for a category, and 0 for any other value; the window uses it to bound both
     * the clicks and the laid-out cells.
     */
    private int total(int category) {
        if (category == 0) return firearmList.size();
        if (category == 1) return bulletList.size();
        if (category == 2) return gunmoduleList.size();
        return 0;
    }

    /**
     * Builds one new item of the selected class with the current settings. Stored settings can
     * point past the end of a list that has changed since they were saved, so an out-of-range
     * index, or a failed reflective build, creates nothing.
     */
    private void createItem() {
        if (category == 0) {
            if (selected < 0 || selected >= firearmList.size()) return;
            Firearm iGun = Reflection.newInstance(firearmList.get(selected));
            if (iGun == null) return;
            iGun.cursed = cursed;
            iGun.level(levelToGen);
            // Identifying it means the level and curse state just set are shown on the created
            // item.
            iGun.identify();

            // A successful collect adds the item to the hero's pack and logs its name; otherwise
            // it is dropped at the current user's feet.
            if (iGun.collect()) {
                GLog.i(getGeneratorMsg("collect_success", iGun.name()));
            } else {
                iGun.doDrop(Item.curUser);
            }
        } else if (category == 1) {
            if (selected < 0 || selected >= bulletList.size()) return;
            Bullet iBullet = Reflection.newInstance(bulletList.get(selected));
            if (iBullet == null) return;
            iBullet.cursed = cursed;
            iBullet.level(levelToGen);
            // Example: a quantity of 5 with timesTen set gives a stack of 50 bullets; with
            // timesTen cleared it gives 5.
            iBullet.quantity(bulletQuantity * (timesTen ? 10 : 1));
            iBullet.identify();

            if (iBullet.collect()) {
                GLog.i(getGeneratorMsg("collect_success", iBullet.name()));
            } else {
                iBullet.doDrop(Item.curUser);
            }
        } else if (category == 2) {
            if (selected < 0 || selected >= gunmoduleList.size()) return;
            GunModule iModule = Reflection.newInstance(gunmoduleList.get(selected));
            if (iModule == null) return;
            iModule.cursed = cursed;
            iModule.level(levelToGen);
            iModule.identify();

            if (iModule.collect()) {
                GLog.i(getGeneratorMsg("collect_success", iModule.name()));
            } else {
                iModule.doDrop(Item.curUser);
            }
        }
    }

    private static final String B_SELECTED = "selected";
    private static final String B_CURSED = "is_cursed";
    private static final String LEVEL_TO_GEN = "level_to_gen";
    private static final String CATEGORY = "category";
    private static final String BULLET_QUANTITY = "bullet_quantity";
    private static final String TIMES_TEN = "times_ten";

    /**
     * Restores the window settings, so the next window opens on the same category, selection,
     * level, curse state and quantity.
     */
    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);

        selected = bundle.getInt(B_SELECTED);
        cursed = bundle.getBoolean(B_CURSED);
        levelToGen = bundle.getInt(LEVEL_TO_GEN);
        category = bundle.getInt(CATEGORY);
        bulletQuantity = bundle.getInt(BULLET_QUANTITY);
        // A stored quantity of zero or less becomes 1, which keeps a bullet stack from being
        // created empty.
        if (bulletQuantity <= 0) bulletQuantity = 1;
        timesTen = bundle.getBoolean(TIMES_TEN);
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);

        bundle.put(B_SELECTED, selected);
        bundle.put(B_CURSED, cursed);
        bundle.put(LEVEL_TO_GEN, levelToGen);
        bundle.put(CATEGORY, category);
        bundle.put(BULLET_QUANTITY, bulletQuantity);
        bundle.put(TIMES_TEN, timesTen);
    }

    /**
     * Inner class, so every control reads and writes the enclosing item's fields directly, and
     * those fields are what createItem and storeInBundle use.
     */
    public class SettingsWindow extends Window {

        /**
         * Sets the level that createItem gives to the next item; the level bar's consumer is
         * created with this window.
         */
        void applyLevel(int lvl) {
            levelToGen = lvl;
        }

        /**
         * Sets the bullet count that createItem uses before the times-ten multiplier; the quantity
         * bar's consumer is created with this window.
         */
        void applyQuantity(int qty) {
            bulletQuantity = qty;
        }

        private TestUi.PillBtn[] catTabs = new TestUi.PillBtn[3];
        private RenderedTextBlock t_selected;
        private TestUi.StepLevelBar levelBar;
        private TestUi.ToggleBox c_times_ten;
        private RedButton b_create;
        private RedButton b_hub;
        private TestUi.ToggleBox c_curse;
        private TestUi.StepLevelBar qtyBar;

        private ArrayList<TestUi.SlotBtn> iconButtonsList = new ArrayList<>();

        /**
         * Fixed window width shared by all layout maths; it also sets how many icon columns fit.
         */
        private final int winW = TestUi.subWidth();

        /**
         * Builds every control once, then refreshTabs, rebuildItemGrid and updateText bring them
         * in line with the saved settings; updateText ends by calling layout, which sizes the
         * window.
         */
        public SettingsWindow() {
            super();
            // Called again in case the window is created without going through execute; the early
            // return in initLists makes this cheap once the lists are filled.
            initLists();

            for (int i = 0; i < 3; i++) {
                final int idx = i;
                TestUi.PillBtn tab = new TestUi.PillBtn(Messages.get(TestFirearm.class, "tab_" + i), 6) {
                    @Override
                    public void onClick() {
                        // A click on the tab already open does nothing, so the selection is kept;
                        // switching tabs goes back to the first entry.
                        if (category != idx) {
                            category = idx;
                            selected = 0;
                            refreshTabs();
                            rebuildItemGrid();
                            updateText();
                        }
                    }
                };
                catTabs[i] = tab;
                add(tab);
            }

            // One slot button per entry of the longest list, made once and reused for every
            // category; rebuildItemGrid hides the slots past the current list's end.
            int maxItems = Math.max(firearmList.size(), Math.max(bulletList.size(), gunmoduleList.size()));
            for (int i = 0; i < maxItems; i++) {
                final int idx = i;
                TestUi.SlotBtn ib = new TestUi.SlotBtn() {
                    @Override
                    public void onClick() {
                        // Slots past the end of the current list are hidden, but the click is
                        // still checked against the list size.
                        int count = total(category);
                        if (idx >= count) return;
                        selected = Math.min(idx, count - 1);
                        refreshIconHighlight();
                        updateText();
                        super.onClick();
                    }
                };
                add(ib);
                iconButtonsList.add(ib);
            }

            t_selected = PixelScene.renderTextBlock("", 6);
            t_selected.maxWidth(winW);
            t_selected.hardlight(Window.TITLE_COLOR);
            add(t_selected);

            // Level bar from 0 to 12, with preset steps 0, 3, 6 and 10.
            levelBar = new TestUi.StepLevelBar(levelToGen, 0, 12, new int[]{0, 3, 6, 10},
                    new FirearmSettingsConsumer(this, 0));
            add(levelBar);

            // Quantity bar from 1 to 10, with preset steps 1, 3, 5 and 10; it is only shown on the
            // bullet tab.
            qtyBar = new TestUi.StepLevelBar(Messages.get(TestFirearm.class, "qty_label"),
                    Messages.get(TestFirearm.class, "qty_bullet_title"), bulletQuantity, 1, 10, new int[]{1, 3, 5, 10},
                    new FirearmSettingsConsumer(this, 1));
            add(qtyBar);

            // Writes the toggle's new state back to the outer item after the base click has
            // flipped it.
            c_times_ten = new TestUi.ToggleBox(Messages.get(TestFirearm.this, "times_ten"), 6) {
                @Override
                public void onClick() {
                    super.onClick();
                    timesTen = this.checked();
                }
            };
            c_times_ten.checked(timesTen);
            add(c_times_ten);

            b_hub = TestUi.returnHubButton(this);
            add(b_hub);

            // Same pattern as the times-ten toggle, for the curse state of the created item.
            c_curse = new TestUi.ToggleBox(getSettingsMsg("curse"), 6) {
                @Override
                public void onClick() {
                    super.onClick();
                    cursed = this.checked();
                }
            };
            c_curse.checked(cursed);
            add(c_curse);

            // Each click creates one more item with the settings as they are at that moment.
            b_create = new RedButton(getSettingsMsg("create_button"), 6) {
                @Override
                public void onClick() {
                    createItem();
                }
            };
            add(b_create);

            // The order matters: the grid clamps the selection before updateText reads it for the
            // label.
            refreshTabs();
            rebuildItemGrid();
            updateText();
        }

        /**
         * Places the controls top to bottom, letting y grow down the window, and resizes the
         * window to the final height. It runs after every change of category or selection, through
         * updateText.
         */
        private void layout() {
            // Guards against running before the constructor has created these controls.
            if (t_selected == null || levelBar == null || b_create == null) return;

            // Three equal tabs with 2-pixel gaps; the last takes the rest of the width. With winW
            // 120, btnW is 38.67 and the third tab is 120 - 2 * 40.67 = 38.67 wide.
            float btnW = (winW - 4) / 3f;
            for (int i = 0; i < 3; i++) {
                catTabs[i].setRect(i * (btnW + 2), 2, i == 2 ? winW - i * (btnW + 2) : btnW, 13);
            }
            float y = catTabs[0].bottom() + 2;

            int n = total(category);
            // At least 4 columns, more when the width allows 22 pixels per cell (a 20-pixel cell
            // and a 2-pixel gap); winW 120 gives max(4, 5) = 5 columns.
            int cols = Math.max(4, winW / 22);
            // Rounds up: 8 entries in 5 columns gives (7 / 5) + 1 = 2 rows, and 0 entries gives 0
            // rows.
            int rows = n > 0 ? ((n - 1) / cols + 1) : 0;
            float cellW = 20, cellH = 20, gap = 2;
            for (int i = 0; i < n && i < iconButtonsList.size(); i++) {
                TestUi.SlotBtn ib = iconButtonsList.get(i);
                int row = i / cols;
                int col = i % cols;
                // Full rows hold cols cells, and the last row holds what is left; with 8 entries
                // in 5 columns, the second row has 3.
                int rw = (row + 1 < rows) ? cols : (n - row * cols);
                // Each row is centred on its own: for that 3-cell row at winW 120, the row is 3 *
                // 20 + 2 * 2 = 64 wide, so the first cell starts at (120 - 64) / 2 = 28.
                float rx = (winW - (rw * cellW + (rw - 1) * gap)) / 2 + col * (cellW + gap);
                ib.setRect(rx, y + row * (cellH + gap), cellW, cellH);
            }
            // Moves y past the grid: rows times the cell height, gaps only between rows, plus a
            // 2-pixel margin.
            y += rows * cellH + Math.max(0, rows - 1) * gap + 2;
            t_selected.setPos(0, y);
            y = t_selected.bottom() + 2;
            levelBar.setRect(0, y, winW, 14);
            y = levelBar.bottom() + 2;

            // Bullet-only controls are hidden and made inactive on the other tabs, and y does not
            // move past them, so the bottom buttons close the gap.
            boolean showBullet = category == 1;
            qtyBar.active = showBullet; qtyBar.visible = showBullet;
            c_times_ten.active = showBullet; c_times_ten.visible = showBullet;

            if (showBullet) {
                // Pushes the stored quantity into the bar each time, so it shows the saved value
                // when the bullet tab opens.
                qtyBar.setLevel(bulletQuantity, false);
                qtyBar.setRect(0, y, winW, 14);
                y = qtyBar.bottom() + 2;
                c_times_ten.setRect(0, y, winW / 2f - 1, 14);
                y = c_times_ten.bottom() + 2;
            }

            // Bottom row uses the same three-way split as the tabs: return to hub, curse toggle,
            // and create, which takes the rest of the width.
            btnW = (winW - 4) / 3f;
            b_hub.setRect(0, y, btnW, 16);
            c_curse.setRect(btnW + 2, y, btnW, 16);
            b_create.setRect(2 * (btnW + 2), y, winW - 2 * (btnW + 2), 16);
            y = b_create.bottom() + 2;

            // The window height comes from the final y, so it grows or shrinks with the grid rows
            // and the bullet controls.
            resize(winW, (int) y);
        }

        /**
         * Clamps the selection to the current list, then shows one slot per entry, each with an
         * icon from a new instance of that class, and hides the rest.
         */
        private void rebuildItemGrid() {
            int n = total(category);
            // Example: with 8 bullets and a saved selection of 12, selected becomes 7; for an
            // empty list it becomes 0.
            if (n > 0) { selected = Math.max(0, Math.min(selected, n - 1)); } else { selected = 0; }

            for (int i = 0; i < iconButtonsList.size(); i++) {
                TestUi.SlotBtn ib = iconButtonsList.get(i);
                if (i < n) {
                    ib.active = true; ib.visible = true;
                    Item item = null;
                    if (category == 0) {
                        item = Reflection.newInstance(firearmList.get(i));
                    } else if (category == 1) {
                        item = Reflection.newInstance(bulletList.get(i));
                    } else {
                        item = Reflection.newInstance(gunmoduleList.get(i));
                    }
                    if (item != null) {
                        Image old = ib.icon();
                        Image icon;
                        // Firearms flagged isFirearm32 take their frame from the 32-pixel sheet
                        // and are drawn at half scale; other firearms, bullets and modules use the
                        // firearm item sheet; anything else uses the standard item sheet.
                        if (item instanceof Firearm && ((Firearm) item).isFirearm32) {
                            icon = new Image("fpd/png/Firearm_32.png");
                            icon.frame(Firearms32.film.get(item.image()));
                            icon.scale.set(0.5f);
                        } else if (item instanceof Firearm || item instanceof Bullet || item instanceof GunModule) {
                            icon = new Image("fpd/png/itemsfire.png");
                            icon.frame(Firearms.film.get(item.image()));
                            icon.scale.set(1f);
                        } else {
                            icon = new Image("sprites/items.png");
                            icon.frame(ItemSpriteSheet.film.get(item.image()));
                            icon.scale.set(1f);
                        }
                        ib.icon(icon);
                        // The previous icon is destroyed only after the new one is set, so the
                        // slot is never left without an image.
                        if (old != null) old.destroy();
                    }
                    // Marks the selected slot; refreshIconHighlight repeats this alone when only
                    // the selection changes.
                    ib.setSelected(i == selected);
                } else { ib.active = false; ib.visible = false; }
            }
        }

        /**
         * Updates only the highlight, without rebuilding icons, for clicks that keep the same
         * category.
         */
        private void refreshIconHighlight() {
            int n = total(category);
            for (int i = 0; i < n && i < iconButtonsList.size(); i++) {
                iconButtonsList.get(i).setSelected(i == selected);
            }
        }

        private void refreshTabs() {
            for (int i = 0; i < 3; i++) catTabs[i].setSelected(category == i);
        }

        /**
         * Sets the label to the selected entry's name, built from a new instance of its class, and
         * then lays out again, since the label's height can change. An empty list or an
         * out-of-range index gives an empty label.
         */
        private void updateText() {
            if (category == 0) {
                if (firearmList.isEmpty() || selected < 0 || selected >= firearmList.size()) { t_selected.text(""); layout(); return; }
                Item unnamedItem = Reflection.newInstance(firearmList.get(selected));
                t_selected.text(getGeneratorMsg("selected", unnamedItem != null ? unnamedItem.name() : ""));
            } else if (category == 1) {
                if (bulletList.isEmpty() || selected < 0 || selected >= bulletList.size()) { t_selected.text(""); layout(); return; }
                Item unnamedItem = Reflection.newInstance(bulletList.get(selected));
                t_selected.text(getGeneratorMsg("selected", unnamedItem != null ? unnamedItem.name() : ""));
            } else if (category == 2) {
                if (gunmoduleList.isEmpty() || selected < 0 || selected >= gunmoduleList.size()) { t_selected.text(""); layout(); return; }
                Item unnamedItem = Reflection.newInstance(gunmoduleList.get(selected));
                t_selected.text(getGeneratorMsg("selected", unnamedItem != null ? unnamedItem.name() : ""));
            }
            layout();
        }
    }

    /**
     * Together with itemTexture, this makes the item's icon frame come from the composite tag
     * sheet instead of the default item sheet.
     */
    @Override
    public TextureFilm itemFilm() {
        return CompositeTagSpriteSheet.film;
    }

    @Override
    public Object itemTexture() {
        return "fpd/png/compositetag.png";
    }
}

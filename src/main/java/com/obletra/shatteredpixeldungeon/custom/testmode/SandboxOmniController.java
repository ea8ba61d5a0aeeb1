/*
 * Test-mode item that groups several sandbox tools. Two menu actions forward straight to the
 * shared mob and trap placers' "place" action, and a third opens the test hub window, which
 * openHub also shows for the TestHub interface. The tools are static finals, so one instance of
 * each exists while the class is loaded, shared by every controller.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.weather.WeatherController;

import java.util.ArrayList;

/**
 * 沙盒全能控制器（测试整合版）。
 *
 * 直接提供怪物放置与陷阱放置，其余功能经测试枢纽进入。
 */
public class SandboxOmniController extends TestItem implements TestHub {

    /**
     * Because these are static, settings chosen on a placer such as roomPlacer persist across
     * controllers and uses.
     */
    public final static MobPlacer mobPlacer = new MobPlacer();
    public final static RoomPlacer roomPlacer = new RoomPlacer();
    public final static TrapPlacer trapPlacer = new TrapPlacer();
    public final static VegetationPlacer vegPlacer = new VegetationPlacer();
    public final static LevelTeleporter levelTeleporter = new LevelTeleporter();

    public final static SubFloorTool subFloorTool = new SubFloorTool();
    public final static WeatherController weatherController = new WeatherController();

    {
        image = ItemSpriteSheet.ARTIFACT_BEACON;
        defaultAction = "place_mob";
        usesTargeting = true;
        unique = true;
        bones = false;  // 测试装备不进残骸
    }

    @Override
    public String actionName(String action, Hero hero) {
        if (action.equals("place_mob"))  return Messages.get(this, "ac_place_mob");
        if (action.equals("place_trap")) return Messages.get(this, "ac_place_trap");
        if (action.equals("OPEN"))       return Messages.get(this, "ac_open");
        return super.actionName(action, hero);
    }

    @Override
    public ArrayList<String> actions(Hero hero) {
        ArrayList<String> actions = super.actions(hero);
        actions.add("place_mob");
        actions.add("place_trap");
        actions.add("OPEN");
        return actions;
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc");
    }

    @Override
    public void execute(Hero hero, String action) {
        // After the base execute, the mob and trap actions reuse each placer's own "place"
        // handling instead of repeating it here.
        super.execute(hero, action);
        if (action.equals("place_mob"))  {
            mobPlacer.execute(hero, "place");
        } else if (action.equals("place_trap")) {
                trapPlacer.execute(hero, "place");
            } else if (action.equals("OPEN")) {
                // 打开测试枢纽
                GameScene.show(new WndTestHub(2));
            }
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    // 实现 TestHub 接口
    @Override
    public void openHub(Hero hero) {
        // Shows the same hub window as the OPEN action.
        GameScene.show(new WndTestHub(2));
    }
}

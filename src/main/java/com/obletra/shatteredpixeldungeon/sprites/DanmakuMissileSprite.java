/*
 * Pools missile sprites for danmaku projectiles and flies them along either the inherited tween
 * path or a per-frame homing curve. The caller takes a sprite from obtain, then calls reset. Reset
 * either hands drawing to the DanmakuFxLayer and hides the 2D sprite, or may burst star particles.
 * For homing shots it removes the position tween, so that update places the sprite every frame and
 * fires the callback on arrival. Update also fades, tints and emits afterimage and trail
 * particles. The pendingTweens, reserved, preserveAlive and claimedBySegment flags decide when a
 * sprite may be reused or killed.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuFxLayer;
import com.obletra.shatteredpixeldungeon.effects.particles.DanmakuAfterimageParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.DanmakuStarParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.SparkParticle;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuProjectile;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.TweenerUtils;
import com.watabou.noosa.tweeners.Tweener;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

public class DanmakuMissileSprite extends MissileSprite {

  //回收池：标记是否由 DanmakuSegmentSprite 接管
  public boolean preserveAlive = false;
  /**
   * When true, update will not kill the sprite at the end of a homing flight.
   */
  public boolean claimedBySegment = false;

  //防止多个 tween 并发导致错误回收
  public int pendingTweens = 0;

  /**
   * Set by obtain and cleared by reset, so that a dead sprite handed out but not yet reset cannot
   * be handed out a second time.
   */
  public boolean reserved = false;

  /**
   * Returns null for a null group. Otherwise it reuses the first dead, idle, unreserved sprite in
   * the group, or adds a new one, and marks the result reserved.
   */
  public static DanmakuMissileSprite obtain(Group group) {
    if (group == null) return null;
    //找到可用实例
    for (Gizmo g : group.membersSnapshot()) {
      if (g instanceof DanmakuMissileSprite && !g.alive) {
        DanmakuMissileSprite spr = (DanmakuMissileSprite) g;
        if (spr.pendingTweens <= 0 && !spr.reserved) {
          spr.reserved = true;
          return spr;
        }
      }
    }
    //无则创建
    DanmakuMissileSprite spr = new DanmakuMissileSprite();
    group.add(spr);
    spr.reserved = true;
    return spr;
  }

  @Override
  public void onComplete(Tweener tweener) {
    // The guard keeps the count from going negative when the tween was already uncounted, as with
    // homing shots.
    if (pendingTweens > 0) pendingTweens--;
    if (preserveAlive) {
      //防止 kill() 回收
      if (callback != null) {
        callback.call();
      }
    } else {
      super.onComplete(tweener);
    }
  }

  @Override
  public PointF point(PointF p) {
    //自导飞行中位置由 update() 控制
    if (item instanceof DanmakuProjectile && ((DanmakuProjectile) item).isHoming && homingDuration > 0f
            && homingElapsed > 0f) {
      return p;
    }
    return super.point(p);
  }


  private PointF startPos;
  private PointF endPos;
  private float homingElapsed = 0f;
  private float homingDuration = 0f;

  @Override
  public void reset(PointF from, PointF to, Item item, Callback listener) {
    homingElapsed = 0f;
    reserved = false;
    // Counts the tween that the inherited reset is expected to start; the homing branch below
    // takes it back off.
    pendingTweens++;
    PointF fromCopy = new PointF(from);
    PointF toCopy = new PointF(to);
    super.reset(from, to, item, listener);
    // The endpoints are kept for the range fade in update.
    startPos = new PointF(from);
    endPos = new PointF(to);
    if (item instanceof DanmakuProjectile) {
      DanmakuProjectile proj = (DanmakuProjectile) item;
      //3D效果优先，跳过个性化效果
      if (proj.look != null) {
        DanmakuFxLayer layer = DanmakuFxLayer.get();
        if (layer != null) {
          alpha(0f);
          layer.track(this, proj, fromCopy, toCopy);
        } else {
          //FX层不可用，标记失败防止恢复
          proj.look = null;
        }
      }

      // Flight time is the distance divided by 240 px/s times speedMult; for example, 120 px at
      // speedMult 1 takes 0.5 s.
      float speed = proj.speedMult * 240f;
      float distance = PointF.distance(from, to);
      homingDuration = distance / speed;
      if (proj.rotate) {
        //速记子弹顺时针自旋
        angularSpeed = 1440f;
      }

      //重置时释放星星粒子
      if (proj.look == null && proj.emitStars && Dungeon.hero != null && parent != null) {
        // The exclusive upper bound gives 12 to 19 stars.
        int count = Random.Int(12, 20);
        for (int i = 0; i < count; i++) {
          DanmakuStarParticle star = (DanmakuStarParticle) parent.recycle(DanmakuStarParticle.class);

          float baseAngle = (float) Math.atan2(this.speed.y, this.speed.x);
          // The square root pushes samples toward 1, so stars cluster near the ±0.8 rad edges of
          // the cone around the sprite's heading.
          float randomAngle = baseAngle + (float) Math.sqrt(Random.Float()) * 0.8f * (Random.Int(2) == 0 ? -1f : 1f);

          // Start speeds range from 22.5 to 90.
          float startSpeed = Random.Float(15, 60) * 1.5f;
          // 【泪滴形优化】：X轴（左右水平）务必要收窄得更狠一点，只有Y轴上下拉长才能形成细长锐利的泪滴形
          float vx = (float) Math.cos(randomAngle) * startSpeed * 0.5f;
          float vy = (float) Math.sin(randomAngle) * startSpeed;

          // 随机的明亮颜色
          int r = Random.Int(180, 255);
          int g = Random.Int(180, 255);
          int b = Random.Int(180, 255);

          // 随机压暗其中一个通道
          int channel = Random.Int(3);
          if (channel == 0) r = Random.Int(0, 50);
          else if (channel == 1) g = Random.Int(0, 50);
          else b = Random.Int(0, 50);

          int colorValue = (r << 16) | (g << 8) | b;
          star.reset(center().x, center().y, vx, vy, colorValue);
        }
      }

      //自导弹道：移除默认抛物线，由 update() 手动插值
      if (proj.isHoming) {
        // The removed tween will never complete, so its count is dropped here.
        TweenerUtils.removePosTweener(parent, this);
        if (pendingTweens > 0) pendingTweens--;
      }
    }
  }

  @Override
  public void update() {
    //自导：沿控制方向的抛物分量 + 正交分量按幂次收敛至目标
    if (item instanceof DanmakuProjectile) {
      DanmakuProjectile proj = (DanmakuProjectile) item;
      if (proj.isHoming && proj.homingStart != null && proj.homingTarget != null && proj.homingControl != null) {
        homingElapsed += Game.elapsed;
        // A zero duration gives t=1 on the first frame, so the shot lands immediately.
        float rawT = homingDuration > 0f ? (homingElapsed / homingDuration) : 1f;
        float t = Math.min(1f, rawT);
        PointF s = proj.homingStart;
        PointF e = proj.homingTarget;
        PointF c = proj.homingControl;

        float dx = c.x - s.x, dy = c.y - s.y;
        float cLen = (float) Math.sqrt(dy * dy + dx * dx);
        // Unit vector from start toward the control point, falling back to +x when they coincide.
        float cux = cLen > 0 ? dx / cLen : 1f, cuy = cLen > 0 ? dy / cLen : 0f;

        float endX = e.x - s.x, endY = e.y - s.y;
        float endDist = (float) Math.sqrt(endY * endY + endX * endX);

        // 拆解目标位移为平行与正交分量
        float projLen = endY * cuy + endX * cux;
        float pxC = projLen * cux, pyC = projLen * cuy;
        float ortX = endX - pxC, ortY = endY - pyC;

        // 正交分量的收敛幂次随目标距离增大
        final double DYNAMICS = 1.2;
        // The exponent runs from 1.2 to 3.2; a target 60 px away gives min(2, 1.5) + 1.2 = 2.7, so
        // the sideways part closes in late.
        double mpower = Math.min(2.0, endDist / 40.0) + DYNAMICS;

        // 沿控制方向的额外外凸幅度
        float maxU = Math.max(0f, 48f - projLen);
        float bulge = (1f - t) * t * maxU;
        float env = (float) Math.pow(t, mpower);

        // At t=0 this is the start point. At t=1 the bulge is 0 and env is 1, so it is exactly the
        // target.
        float px = s.x + (bulge * cux + t * pxC) + env * ortX;
        float py = s.y + (bulge * cuy + t * pyC) + env * ortY;

        // 轨迹对 t 的导数，用于朝向
        float du = (1f - t * 2f) * maxU;
        float axialVx = cux * du + pxC;
        float axialVy = du * cuy + pyC;
        // The exponent-rule slope is forced to 0 at t=0 so that Math.pow never sees t=0 with a
        // negative power.
        float envSlope = t > 0f ? (float) (Math.pow(t, mpower - 1.0) * mpower) : 0f;
        float vx = ortX * envSlope + axialVx;
        float vy = envSlope * ortY + axialVy;

        //中心点对齐
        x = px - width() / 2f;
        y = py - height() / 2f;

        //朝向角度更新
        if (vx != 0 || vy != 0) {
          float ang = (float) Math.toDegrees(Math.atan2(vy, vx)) + 90f + 2.8125f;
          if (!proj.rotate) {
            angle = ang;
          }
        }

        // The callback is nulled after firing, so later frames past the end cannot fire it again.
        if (rawT >= 1f) {
          if (callback != null) {
            //击中时，触发完成回调
            callback.call();
            //截断后续调用
            callback = null;
          }
          if (!claimedBySegment && !preserveAlive) {
            kill();
          }
        }
      }
    }
    super.update();
    if (item instanceof DanmakuProjectile) {
      DanmakuProjectile proj = (DanmakuProjectile) item;
      //启用 3D 效果时隐藏 2D 本体
      if (proj.look != null) {
        alpha(0f);
        return;
      }
      //子弹穿透渐隐，仅 maxRange>0 时生效
      if (startPos != null && endPos != null && proj.maxRange > 0) {
        float total = PointF.distance(startPos, endPos);
        float traveled = PointF.distance(startPos, new PointF(x, y));
        float localProgress = total > 0 ? (traveled / total) : 1f;
        localProgress = Math.min(1f, Math.max(0f, localProgress));
        float used = proj.startTraveled + localProgress * proj.segmentDistance;
        float fade = Math.max(0.1f, 1f - used / proj.maxRange);
        alpha(fade);
      }
      if (proj.elementColor != null) {
        tint(proj.elementColor, 0.8f);
      }
      // A stopped, non-homing shot leaves no particles. Homing shots pass even though their tween
      // was removed.
      if (speed.x == 0 && speed.y == 0 && !proj.isHoming) return;

      // The afterimage copies the current frame, angle and flips at half the sprite's alpha, using
      // black when there is no element color.
      if (proj.afterimage && Dungeon.hero != null && parent != null) {
        DanmakuAfterimageParticle after = (DanmakuAfterimageParticle) parent.recycle(DanmakuAfterimageParticle.class);
        int c = proj.elementColor != null ? proj.elementColor : 0x000000;
        after.reset(center().x, center().y, texture, frame(), angle, c, flipHorizontal, flipVertical);
        after.setBaseAlpha(alpha() * 0.5f);
      }

      // The trail spark is white unless an element color is set, and it matches the sprite's
      // current alpha.
      if (proj.trail != false && Dungeon.hero != null && parent != null) {
        SparkParticle trail = (SparkParticle) parent.recycle(SparkParticle.class);
        trail.resetStatic(center().x, center().y);
        if (proj.elementColor != null) {
          trail.color(proj.elementColor);
        } else {
          trail.color(0xFFFFFF);
        }
        trail.alpha(alpha());
      }
    }
  }

}

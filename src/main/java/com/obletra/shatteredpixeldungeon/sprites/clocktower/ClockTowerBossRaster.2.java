package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import PathUtils.BufferUtils2;

/**
 * Rasterises boss effects into fixed 368x352 pixel layers. All scratch arrays are shared fields
 * reused by every call, so two draws must not run at once.
 */
public class ClockTowerBossRaster {
    // ==========================================================
    // CLOCK-HAND PALETTE
    // ==========================================================

    private static final int C_DARK_IRON = rgba(28,28,36,255);


    private static final int C_BRASS_DK = rgba(74,63,47,255);


    private static final int C_BRASS_2  = rgba(168,149,109,255);


    private static final int C_BRASS_HI = rgba(196,178,138,255);


    // ==========================================================
    // WORKING BUFFERS
    // ==========================================================
    public final int[] groundPx = new int[368*352];
    public final int[] overPx   = new int[368*352];
    private final boolean[] solidBridgeMask = new boolean[368*352];
    /**
     * Statue mask is indexed in 16-pixel tiles, 23 columns wide, as row*23+col.
     */
    private final boolean[] statueTileMask  = new boolean[23*34];




    /**
     * Shadow scratch is 48x48. Shadow sizes are capped at 46 per side, so w*h always fits.
     */
    private final float[] shadowBufA = new float[48*48];
    private final float[] shadowBufB = new float[48*48];
    private final float[] polyX = new float[64];
    private final float[] polyY = new float[64];
    private final float[] act1Cur = new float[4], act1Nxt = new float[4], act1Prv = new float[4];
    private final float[] rotTmp  = new float[3];

    /**
     * Projects one leaf turned by peek radians about the spine at (cx,cy), with dir choosing the
     * side. At peek 0 the leaf points straight along depth.
     */
    private void drawBookLeaf(float cx,float cy,int dir,float peek,float len,float front,int fill,int edge,boolean book,int fade){
        float x1=dir*(float)Math.sin(peek)*len, z1=(float)Math.cos(peek)*len*0.92f;
        projBookPt(cx,cy,0,-front,0,rotTmp); polyX[0]=rotTmp[0]; polyY[0]=rotTmp[1];
        projBookPt(cx,cy,x1,-front,z1,rotTmp); polyX[1]=rotTmp[0]; polyY[1]=rotTmp[1];
        projBookPt(cx,cy,x1,+front,z1,rotTmp); polyX[2]=rotTmp[0]; polyY[2]=rotTmp[1];
        projBookPt(cx,cy,0,+front,0,rotTmp); polyX[3]=rotTmp[0]; polyY[3]=rotTmp[1];
        fillQuad(overPx,polyX,polyY,fill,edge);
        // Seam lines appear only once the leaf opens past 0.25 rad. They run from 22% to 82% of
        // the leaf at three heights.
        if(book && peek>0.25f){
            int seam=BufferUtils2.scaledAlphaColor(fade,0.62f,138,148,172);
            for(float sz:new float[]{-0.48f,0f,0.48f}){
                float sy=front*sz;
                float p0x,p0y;
                projBookPt(cx,cy,x1*0.22f,sy,z1*0.22f,rotTmp); p0x=rotTmp[0]; p0y=rotTmp[1];
                projBookPt(cx,cy,x1*0.82f,sy,z1*0.82f,rotTmp);
                drawThickLine(overPx,p0x,p0y,rotTmp[0],rotTmp[1],seam,1);
            }
        }
    }
    /** Draws a tapered glowing ribbon along a polyline onto the ground layer. */
    private void drawEmergenceWakeRibbon(float[] xs,float[] ys,int n,float a,float time,
                                         int mr,int mg,int mb,int cr,int cg,int cb,int jr,int jg,int jb,float width){
        // Fewer than two points give no segment, and near-zero alpha draws nothing.
        if(n<2 || a<=0.015f) return;
        float minX=xs[0], maxX=xs[0], minY=ys[0], maxY=ys[0];
        for(int i=1;i<n;i++){ if(xs[i]<minX)minX=xs[i]; if(xs[i]>maxX)maxX=xs[i]; if(ys[i]<minY)minY=ys[i]; if(ys[i]>maxY)maxY=ys[i]; }
        int pad=(int)Math.ceil(width)+2;
        int x0=Math.max(0,(int)Math.floor(minX)-pad), x1=Math.min(367,(int)Math.ceil(maxX)+pad);
        // The ground layer spans screen rows 96 to 447 (352 rows), so the box is clipped to that
        // band.
        int y0=Math.max(96,(int)Math.floor(minY)-pad), y1=Math.min(447,(int)Math.ceil(maxY)+pad);
        float invSeg=1f/(n-1);
        for(int py=y0;py<=y1;py++){
            float sf=py+0.5f;
            for(int px=x0;px<=x1;px++){
                float sc=px+0.5f;
                float best=1e9f, bt=0f;
                for(int i=0;i<n-1;i++){
                    float sax=xs[i],say=ys[i],sbx=xs[i+1],sby=ys[i+1];
                    float dx=sbx-sax,dy=sby-say;
                    float l2=dx*dx+dy*dy;
                    float t;
                    // Degenerate or NaN-length segments project onto their start point. bt is the
                    // fraction along the whole polyline: with n=5, segment 2 at t=0.5 gives
                    // 2.5/4=0.625.
                    if(!(l2>0.0001f)||(t=((sc-sax)*dx+(sf-say)*dy)/l2)<0f) t=0f; else if(t>1f) t=1f;
                    float qx=sax+dx*t,qy=say+dy*t;
                    float ex=sc-qx,ey=sf-qy,d2=ex*ex+ey*ey;
                    if(d2<best){ best=d2; bt=((i+t)*invSeg); }
                }
                // Radius widens from 1 px at the start to width at the end.
                float r=lerp(1f,width,(float)Math.pow(bt,1.05f));
                if(best>=r*r) continue;
                float dist=(float)Math.sqrt(best);
                float edge=1f-(dist/r);
                float core=(float)Math.pow(edge,1.22f);
                // The head fades in over the first 28% of the path. The tail dims by up to 14%
                // over the last 10%.
                float head=smootherstep(bt/0.28f)*(float)Math.pow(bt,0.85f);
                float tail=1f-smootherstep((bt-0.90f)/0.10f)*0.14f;
                float pulse=(float)Math.sin(dist*0.38f+(14.0f*bt-6.0f*time))*0.10f+0.90f;
                // Alpha is capped at 0.84, and pixels rounding to 4 or less are skipped.
                float aa=clamp(a*head*tail*core*pulse,0f,0.84f);
                int out=Math.round(aa*255.0f);
                if(out<=4) continue;
                int rr,gg,bb;
                // The outer half blends the m colour to c, and the inner half blends c to j.
                if(edge<0.5f){ float q=edge/0.5f; rr=Math.round(lerp(mr,cr,q)); gg=Math.round(lerp(mg,cg,q)); bb=Math.round(lerp(mb,cb,q)); }
                else{ float q=(float)Math.pow((edge-0.5f)/0.5f,1.20f); rr=Math.round(lerp(cr,jr,q)); gg=Math.round(lerp(cg,jg,q)); bb=Math.round(lerp(cb,jb,q)); }
                blendPx(groundPx,px,py,rgba(rr,gg,bb,out));
            }
        }
    }

    /**
     * (tx,ty) is one step along the chain and (-ty,tx) is one step across it. Layer 0 draws to the
     * over layer, layer 1 under the chain, and layer 2 blends both palettes.
     */
    private void drawForgedLink(int layer,float ox,float oy,float tx,float ty,int type,int dr,int dg,int db,float heat,float mix,float glow,float a){
        boolean blue=layer==1;
        int core=BufferUtils2.scaledAlphaColor(a,255f,8,10,16);
        int edgeMid=mixRgb(44,50,64,dr,dg,db,heat*0.18f,mix,glow*0.15f,a);
        int coreDark=mixRgb(blue?112:140,blue?122:152,blue?142:176,dr,dg,db,heat*0.36f,mix,glow*0.45f,a);
        int coreHi=mixRgb(blue?192:228,blue?202:238,blue?224:254,dr,dg,db,heat*0.52f,mix,glow*0.85f,a);
        // Layer 2 blends a second palette for the shared-chain pixels.
        int edgeMidDyn=layer==2?mixRgb(36,40,52,dr,dg,db,heat*0.14f,0.78f,glow*0.12f,a):edgeMid;
        int coreDarkDyn=layer==2?mixRgb(96,106,126,dr,dg,db,heat*0.28f,0.78f,glow*0.35f,a):coreDark;
        int coreHiDyn=layer==2?mixRgb(166,176,198,dr,dg,db,heat*0.42f,0.78f,glow*0.65f,a):coreHi;
        // Even types draw a 7x5 link with an empty centre slot and cut corners. Odd types draw a
        // solid 5x3 link.
        if((type&1)==0){
            for(int i=-3;i<=3;i++) for(int j=-2;j<=2;j++){
                if(Math.abs(i)<=1&&j==0) continue; if(Math.abs(i)==3&&Math.abs(j)==2) continue;
                float sx=ox+i*tx, sy=oy+i*ty;
                int xx0=BufferUtils2.mulAddToInt(-ty,j,sx), yy0=BufferUtils2.mulAddToInt(tx,j,sy);
                int c0, c1;
                if(Math.abs(i)==3||Math.abs(j)==2){c0=c1=core;}
                else if(j==-1){c0=coreHi;c1=coreHiDyn;}
                else if(j==1){c0=edgeMid; c1=edgeMidDyn;}
                else{c0=coreDark; c1=coreDarkDyn;}
                if(layer==2) blendDynamicSharedChainPx(xx0,yy0,c0,c1);
                else if(layer==1) blendUnderChainPx(xx0,yy0,c0);
                else blendPx(overPx,xx0,yy0,c0);
            }
        }else{
            for(int i=-2;i<=2;i++) for(int j=-1;j<=1;j++){
                float sx=ox+i*tx, sy=oy+i*ty;
                int xx0=BufferUtils2.mulAddToInt(-ty,j,sx), yy0=BufferUtils2.mulAddToInt(tx,j,sy);
                int c0=Math.abs(i)==2?core:(j==-1?coreHi:(j==0?coreDark:edgeMid));
                int c1=Math.abs(i)==2?core:(j==-1?coreHiDyn:(j==0?coreDarkDyn:edgeMidDyn));
                if(layer==2) blendDynamicSharedChainPx(xx0,yy0,c0,c1);
                else if(layer==1) blendUnderChainPx(xx0,yy0,c0);
                else blendPx(overPx,xx0,yy0,c0);
            }
        }
    }

    /**
     * A NaN x in the state means there is nothing to draw at that time.
     */
    private void drawOneAct1Shadow(float t,int depth,float a){
        evalAct1State(t,depth,act1Cur);
        if(Float.isNaN(act1Cur[0])||act1Cur[3]*a<=0.01f) return;
        evalAct1State(t+0.020f,depth,act1Nxt);
        evalAct1State(t-0.020f,depth,act1Prv);
        float vx,vy;
        // Velocity is a central difference over ±0.02. It falls back to a one-sided difference
        // when a neighbour is NaN, and to zero when both are.
        if(!Float.isNaN(act1Nxt[0])&&!Float.isNaN(act1Prv[0])){
            vx=(act1Nxt[0]-act1Prv[0])/(2*0.020f); vy=(act1Nxt[1]-act1Prv[1])/(2*0.020f);
        }else if(!Float.isNaN(act1Nxt[0])){
            vx=(act1Nxt[0]-act1Cur[0])/0.020f; vy=(act1Nxt[1]-act1Cur[1])/0.020f;
        }else if(!Float.isNaN(act1Prv[0])){
            vx=(act1Cur[0]-act1Prv[0])/0.020f; vy=(act1Cur[1]-act1Prv[1])/0.020f;
        }else{ vx=vy=0f; }
        float stretch=act1Cur[2], pulse=a*act1Cur[3];
        float speedN=clamp((float)Math.hypot(vx,vy)/14.0f,0f,1f);
        // Runs from -1 (vertical motion) to +1 (horizontal). The small term keeps a still shadow
        // at 0.
        float dominance=(Math.abs(vx)-Math.abs(vy))/(Math.abs(vx)+Math.abs(vy)+0.0001f);
        dominance=clamp(dominance,-1f,1f);
        float radialLen=clamp(stretch-1.0f,0.0f,1.0f);
        float targetLen=lerp(1.0f,1.24f,radialLen);
        float sx=(1.0f+Math.max(0f,dominance)*(0.14f*speedN)-Math.max(0f,-dominance)*(speedN*0.06f))*(targetLen*0.56f);
        float sy=(1.0f+Math.max(0f,-dominance)*(speedN*0.22f)-Math.max(0f,dominance)*(speedN*0.05f))*(targetLen*0.60f);
        float shear=clamp(-vx/36.0f,-0.22f,0.22f)+(depth<0?-0.07f:0.07f);
        float rx=sx/0.56f*7.4f,ry=sy/0.60f*8.8f;
        // With rx=7.4, ry=8.8 and shear=0.07 this gives ceil(14.8+1.23)+12=29. The cap of 46 keeps
        // the shape inside the scratch buffers.
        int side0=(int)Math.ceil(rx*2.00f+Math.abs(shear)*ry*2.00f)+12;
        if(side0>46)side0=46;
        int halfW=side0, halfH=(int)Math.ceil(ry*2.00f)+12;
        if(halfH>46)halfH=46;
        int w=halfW,h=halfH;
        for(int i=0;i<w*h;i++)shadowBufA[i]=0f;
        float ox=(w)*0.5f,oy=(h)*0.5f;
        float wobble=(float)Math.sin(t*11f+(depth<0?0f:1.7f))*0.10f;
        // The shape stays three pixels clear of the buffer edge, leaving the blur room to spread.
        for(int py=3;py<h-3;py++){ float ny=(py-oy)/ry; float jag=(py-oy)*shear;
            // The lower half widens and wobbles, the upper half narrows slightly.
            float scale=ny>0?wobble*ny+(0.15f*ny+1.0f):0.94f-ny*0.06f;
            for(int px=3;px<w-3;px++){
                float nx=(px-ox-jag)/(rx*scale);
                if(ny*ny+nx*nx<=1.0f) shadowBufA[py*w+px]=1f;
            }
        }
        int diffPasses=stretch>1.30f?3:2;
        // Each pass is a separable 1-2-1 blur, horizontal then vertical. Shadows stretched past
        // 1.3 get a third pass.
        for(int spread=0;spread<diffPasses;spread++){
            for(int i=0;i<w*h;i++)shadowBufB[i]=0f;
            for(int py=0;py<h;py++) for(int px=1;px<w-1;px++){
                int idx=py*w+px;
                shadowBufB[idx]=(shadowBufA[idx-1] + 2f*shadowBufA[idx] + shadowBufA[idx+1])*0.25f;
            }
            for(int py=1;py<h-1;py++) for(int px=0;px<w;px++){
                int idx=py*w+px;
                shadowBufA[idx]=(shadowBufB[idx-w] + 2f*shadowBufB[idx] + shadowBufB[idx+w])*0.25f;
            }
        }
        // This finds the peak value, which rescales the blurred shape so its densest point reaches
        // 1.
        float mean=0f; for(int i=0;i<w*h;i++){ if(shadowBufA[i]>mean)mean=shadowBufA[i]; }
        float invMax=1.0f/Math.max(0.01f,mean);
        // State position is in tiles of 16 px, and the buffer midpoint is placed on it.
        int tx0=Math.round(act1Cur[0]*16.0f - ox), ty0=Math.round(act1Cur[1]*16.0f - oy);
        for(int py=0;py<h;py++){
            // The mask row is the screen row minus 96, the top of the ground layer.
            int ty=ty0+py-96; if(ty<0||ty>=352)continue;
            for(int px=0;px<w;px++){
                int tx=tx0+px;
                float s=shadowBufA[py*w+px]*invMax; if(s<=0.025f)continue;
                if(tx<0||tx>=368)continue;
                if(!solidBridgeMask[ty*368+tx])continue; // Shadow only lands on solid bridge pixels.
                int ta=Math.min(162,Math.round(s*pulse*152f)); if(ta<=3)continue;
                blendPx(groundPx,tx,ty+96,rgba(8,10,18,ta));
            }
        }
    }

    private void drawOneClockHand(int[] px,float cx,float cy,float angleDeg,float len,float wBase,float wTip,float fade){
        // Angle 0 points up and grows clockwise on screen, where y runs down. 90 points right.
        double rad=Math.toRadians((double)angleDeg-90.0); float c=(float)Math.cos(rad), s=(float)Math.sin(rad);
        int steps=(int)len;
        // The hand starts 8 px from the hub and tapers from wBase to wTip.
        for(int i=8;i<=steps;i++){
            float t=(i-8f)/Math.max(1f,len-8f); float w=wTip*t+(1f-t)*wBase;
            // Adds a bulge of up to 1.7 px between 64% and 80% of the length, peaking at 72%.
            if(t>=0.64f&&t<=0.80f){ w+=(1f-Math.abs(t-0.72f)/0.08f)*1.7f; }
            int hw=(int)(w+1f);
            for(int j=-hw;j<=hw;j++){
                int x0=BufferUtils2.mulAddToInt(-s,j,cx+c*i), y0=BufferUtils2.mulAddToInt(c,j,cy+s*i);
                // Pixels over statue tiles are not drawn.
                int xt=x0/16, yt=y0/16; if(xt>=0&&xt<23&&yt>=0&&yt<34&&statueTileMask[yt*23+xt])continue;
                float d=Math.abs(j);
                if(d>w)continue;
                // A dark pixel offset one down-right, drawn only within 33.5 px of the hub. Later
                // brass pixels can cover it.
                if(Math.hypot(x0+1-cx,y0+1-cy)<33.5) putPx(px,x0+1,y0+1,C_DARK_IRON);
                int col=d<=Math.max(0.6f,w-1f)?brighten(j<=0?C_BRASS_HI:C_BRASS_2,fade):brighten(C_BRASS_DK,0.4f*fade);
                putPx(px,x0,y0,col);
            }
        }
    }



    private void drawPageTextLines(int[] px,float cx,float cy,float startX,float endX,float spread,float z,float yaw,float pitch,float roll,int fade){
        int col=BufferUtils2.scaledAlphaColor(fade,0.65f,146,154,174);
        for(float fy:new float[]{-0.42f,0f,0.42f}){
            // Perspective with focal length 68. The divisor is floored at 24, so scale never
            // exceeds 68/24≈2.83.
            float d=fy*spread; float x0,y0,x1,y1; rot3d(startX,d,z,yaw,pitch,roll,rotTmp,0); float f0=68f/Math.max(24f,68f-rotTmp[2]); x0=cx+rotTmp[0]*f0; y0=cy+rotTmp[1]*f0;
            rot3d(endX,d,z,yaw,pitch,roll,rotTmp,0); float f1=68f/Math.max(24f,68f-rotTmp[2]); x1=cx+rotTmp[0]*f1; y1=cy+rotTmp[1]*f1;
            drawThickLine(px,x0,y0,x1,y1,col,1);
        }
    }
}

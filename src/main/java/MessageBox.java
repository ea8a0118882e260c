/**
 * Shows a full-screen message: a centred title image, an optional icon in a drawn frame, and a
 * text label below it, then routes pressed keys back to the owning GameCore. setup binds to the
 * core's controller, renderer and world and loads the images; paint reloads the label table
 * whenever the controller's slot changes, and release frees the images and clears both ids.
 */
public final class MessageBox{
    public GameCore owner;
    public GameCanvasController controller;
    public SpriteScreen graphics;
    public GameWorld world;
    public String[]labels;
    /**
     * -1 means none; leftId names an icon image by its decimal number, and rightId indexes labels.
     */
    public short leftId=-1,rightId=-1;
    public int titleImage=0,iconImage=0;
    public int lastTheme=-1;
    public void setup(GameCore core,boolean mode,short leftId,short rightId){
        owner=core;
        controller=core.controller;
        graphics=core.renderer;
        world=core.stage;
        this.leftId=leftId;
        this.rightId=rightId;
        // Resetting lastTheme makes the first paint load the label table.
        lastTheme=-1;
        loadImages();
    }
    public boolean loadImages(){
        if(leftId!=-1){
            String idString=new StringBuffer().append(leftId).toString();
            iconImage=graphics.loadImage(idString);
        }
        titleImage=graphics.loadImage("t");
        return true;
    }
    public boolean paint(){
        if(lastTheme!=controller.slot){
            lastTheme=controller.slot;
            // The label file is the slot's resource name plus "c", and loadStringArray adds
            // ".utf8".
            labels=GameCanvasController.loadStringArray(new StringBuffer(String.valueOf(GameCanvasController.resourceNames[controller.slot])).append("c").toString());
        }
        int textY=10000;
        if(titleImage!=0){
            // Subtraction binds before >>, so x is (65536 − width) >> 1, which centres the title.
            graphics.drawImageScaled(titleImage,65536-graphics.imageWidthUnits(titleImage)>>1,0);
        }
        if(iconImage!=0&&leftId!=-1){
            int iconW=graphics.imageWidthUnits(iconImage);
            int iconH=graphics.imageHeightUnits(iconImage);
            int pad=graphics.toUnitsScaled(8);
            // With the same precedence, the box is centred: an icon 20000 wide with pad 1000 gives
            // (65536 − 22000) >> 1 = 21768.
            int boxX=65536-iconW-2*pad>>1;
            int boxY=pad;
            int boxW=iconW+2*pad;
            int boxH=iconH+2*pad;
            textY=boxY+boxH+pad;
            int edgeL=graphics.toUnitsScaled(1);
            int edgeR=graphics.toUnitsScaled(2);
            graphics.toUnitsScaled(3);
            int lineTop=graphics.toUnitsScaled(4);
            int lineB1=graphics.toUnitsScaled(5);
            int lineB2=graphics.toUnitsScaled(6);
            graphics.toUnitsScaled(7);
            int bandL=graphics.toUnitsScaled(8);
            int bandR=graphics.toUnitsScaled(9);
            int fillColor=0;
            int lineColor=6895899;
            int bandColor=9325091;
            // framed box around the icon
            graphics.fillRectScaled(boxX,boxY,iconW+2*pad,iconH+2*pad,fillColor);
            // Frame lines are drawn in pairs at scaled offsets from opposite edges, first in
            // lineColor and then in bandColor along the outer edges.
            graphics.drawLineScaled(boxX+edgeL,boxY+lineTop,boxX+boxW-edgeR,boxY+lineTop,lineColor);
            graphics.drawLineScaled(boxX+edgeL,boxY+lineB1,boxX+boxW-edgeR,boxY+lineB1,lineColor);
            graphics.drawLineScaled(boxX+edgeL,boxH+boxY-lineB1,boxX+boxW-edgeR,boxH+boxY-lineB1,lineColor);
            graphics.drawLineScaled(boxX+edgeL,boxH+boxY-lineB2,boxX+boxW-edgeR,boxH+boxY-lineB2,lineColor);
            graphics.drawLineScaled(boxX+lineTop,boxY+edgeL,boxX+lineTop,boxY+boxH-edgeR,lineColor);
            graphics.drawLineScaled(boxX+lineB1,boxY+edgeL,boxX+lineB1,boxY+boxH-edgeR,lineColor);
            graphics.drawLineScaled(boxX+boxW-lineB1,boxY+edgeL,boxX+boxW-lineB1,boxY+boxH-edgeR,lineColor);
            graphics.drawLineScaled(boxX+boxW-lineB2,boxY+edgeL,boxX+boxW-lineB2,boxY+boxH-edgeR,lineColor);
            graphics.drawLineScaled(boxX+bandL,boxY+edgeL,boxX+boxW-bandR,boxY+edgeL,bandColor);
            graphics.drawLineScaled(boxX+bandL,boxY+boxH-edgeR,boxX+boxW-bandR,boxY+boxH-edgeR,bandColor);
            graphics.drawLineScaled(boxX+edgeL,boxY+bandL,boxX+edgeL,boxY+boxH-bandR,bandColor);
            graphics.drawLineScaled(boxX+boxW-edgeR,boxY+bandL,boxX+boxW-edgeR,boxY+boxH-bandR,bandColor);
            graphics.drawImageScaled(iconImage,boxX+pad,boxY+pad);
        }
        if(rightId!=-1){
            // With no icon shown, the text starts 20 scaled units from the top.
            if(iconImage==0||leftId==-1) textY=graphics.toUnitsScaled(20);
            graphics.drawWrappedTextBox(labels[rightId],1,1,16777215,0,textY,0);
        }
        graphics.drawMessages(65546);
        return true;
    }
    public boolean update(){
        int pressed=controller.keyPressed;
        // Bits 0x40 and 0x20000 come from the -7 and -8 soft keys in keyMask, and they pause the
        // owner's context.
        if((pressed&(0x40|0x20000))!=0){
            owner.context.onPause();
            return true;
        }
        // Fire (0x10) or the -6 soft key (0x20) sets the owner's nextState to 0.
        if((pressed&(0x10|0x20))!=0){
            owner.nextState=0;
            return true;
        }
        return true;
    }
    public void release(){
        labels=null;
        if(titleImage!=0){
            graphics.freeImage(titleImage);
            titleImage=0;
        }
        if(iconImage!=0){
            graphics.freeImage(iconImage);
            iconImage=0;
        }
        // With both ids at -1, a later paint draws neither the icon nor the text until setup runs
        // again.
        leftId=-1;
        rightId=-1;
    }
}

/**
 * Drives a per-frame state machine over the splash, title page, menus and gameplay, and turns raw
 * key codes into bit masks of game actions. runFrame reads input, then changes screen through
 * leaveState and enterState whenever nextState differs from state, updates the current screen, and
 * then draws it, repeating the draw while a fade runs. keyDown and keyUp keep keyState and push it
 * onto a two-slot stack, and readKeys pops that stack once per frame to find newly pressed bits.
 * Settings and stage progress share one 32-byte record through saveState and loadState.
 */
public final class GameCanvasController{
    public GameEngine host;
    public SpriteScreen display;
    public SoundManager audio;
    public GameCore stage;
    public MenuScreen panel;
    public MapRenderer map;
    public boolean hasSavedSlot=false;
    public int unlockedStage=-1;
    public int selectedStage=-1;
    public byte[]stageProgress=new byte[12];
    public static final String[]textKeys={"LSK","G","sx","(L)","IZQ."};
    public static final String[]textValues={"","","","",""};
    public static final String[]resourceNames={"e"};
    public String[]strings;
    public int slot=0;
    public int savedIndex=-1;
    public boolean legacyKeys=true;
    /**
     * Key codes that keyDown and keyUp drop before any mapping, so they never change keyState.
     */
    public static final int[]ignoredKeys={-11,-36,-37,-20,-22,-23,-25,-26};
    public byte soundOn=0;
    public byte vibrationOn=1;
    public boolean forceTitle=false;
    public int frameTicks;
    public int state,nextState,prevState;
    public int subState;
    public boolean paused,exiting;
    public byte[]keyBuf=new byte[257];
    public String[]cachedNames=new String[8];
    public String buffer=new String();
    public int[]cachedIds=new int[8];
    public String[]cachedLabels=new String[8];
    public int countdown;
    public int pauseTicks;
    public int counter;
    public int phase;
    public int selection;
    public int clipId;
    public int heldKeys,repeatKeys;
    public int keyNow;
    public int keyPrev;
    public int keyPressed;
    public int keyState=0;
    public int keyDepth;
    public int[]keyStack=new int[2];
    public int lastSlot=-1;
    public static int instanceCount=0;
    private boolean firstEntry=true;
    /**
     * Static, so every instance shares one frame clock; waitFrame measures its 58 ms from this
     * value.
     */
    public static long lastFrameTime=0;
    public int dialogTicks;
    public int logoId=0,textId=0;
    private boolean introShown=false;
    private int soundState=-1;
    public GameCanvasController(){
        if(stage==null) stage=new GameCore();
    }
    public void attach(GameEngine engine){
        host=engine;
        display=host.screen;
        audio=host.sound;
    }
    public boolean restart(){
        // Only the settings bytes are read here, which sets slot before loadStrings uses it to
        // index resourceNames.
        loadState(true);
        loadStrings();
        display.resetScreen();
        pauseTicks=0;
        nextState=0;
        prevState=0;
        paused=false;
        exiting=false;
        subState=0;
        countdown=9;
        resetInput();
        // This only records the request: state is still 0 here, so the next runFrame leaves it and
        // enters the splash.
        setState(1);
        return true;
    }
    public boolean stop(){
        // Mode true writes only the sound, vibration and slot bytes, so stored progress is kept.
        saveState(true);
        leaveState();
        audio.stopAll();
        return true;
    }
    public boolean runFrame(){
        frameTicks++;
        readKeys();
        // The random source advances only on frames where no key bits are held.
        if(keyState==0) host.nextRandomByte();
        if(state!=nextState){
            legacyKeys=true;
            if(!leaveState()) return true;
            if(!enterState()) return true;
        }
        // Adds 58 per frame to match the 58 ms frame period; the splash moves on once this passes
        // 2800, which takes 49 frames (49 × 58 = 2842).
        counter+=58;
        int current=state;
        // While gameplay is paused and a panel exists, the panel replaces the normal update; once
        // updateMenu returns false, the pause ends, the core's state is set to 1 and transition 2
        // starts.
        if(stage!=null&&stage.paused&&panel!=null){
            if(!panel.updateMenu()){
                stage.paused=false;
                stage.state=1;
                int code=6;
                display.setTransition(2);
            }
        }else{
            switch(current){
            case 1:
                if(!updateSplash()){
                    return true;
                }
                break;
            case 2:
                // finishPage returns false on the frame it requests state 3, so that frame returns
                // before anything is drawn.
                if(!finishPage()){
                    return true;
                }
                break;
            case 3:
            case 6:
                panel.updateMenu();
                break;
            case 4:
                if(!stage.update()){
                    return true;
                }
                break;
            case 5:
                if(!panel.updateMenu()){
                    return true;
                }
                break;
            // State 14 only redirects to the menu state, and its draw case draws nothing.
            case 14:
                setState(3);
                break;
            }
            // While gameplay is the requested state and its inner state is changing, a transition
            // is started.
            if(stage!=null&&nextState==4&&stage.state!=stage.nextState) display.setTransition(2);
        }
        int drawState=state;
        // Records whether fade mode 2 was active before drawing, so transition 1 can be set once
        // the fade loop ends.
        int restoreFade=display.fadeMode==2?1:0;
        // repeat drawing while a screen transition is running
        do{
            if(stage!=null&&stage.paused&&panel!=null){
                panel.drawSlots();
            }else{
                switch(drawState){
                case 1:
                    drawSplash();
                    break;
                case 2:
                    drawMenu();
                    break;
                case 3:
                case 5:
                case 6:
                    panel.drawSlots();
                    break;
                case 4:
                    stage.render();
                    break;
                case 0:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    break;
                }
            }
            display.renderFrame();
            // Each extra frame of a running transition is paced to 58 ms.
            if(display.fadeMode!=0) waitFrame();
        }while(display.fadeMode!=0);
        if(restoreFade!=0) display.setTransition(1);
        // False means the frame ran through both update and draw.
        return false;
    }
    public void setState(int newState){
        nextState=newState;
    }
    public boolean enterState(){
        clearKeyStack();
        counter=0;
        phase=0;
        selection=-1;
        state=nextState;
        paused=false;
        resetInput();
        display.resetScreen();
        switch(state){
        case 1:
            reattach(host);
            resetTimers();
            break;
        case 2:
            loadPageImages();
            break;
        case 3:
        case 6:
            // If no record can be read, the current settings are written to create one; otherwise
            // the progress half is loaded too, which sets hasSavedSlot from the marker byte.
            if(!loadState(true)) saveState(true);
            else loadState(false);
            panel=host.menu;
            panel.loadResources();
            if(state==3){
                // forceTitle picks stage select over the main menu and is cleared after this
                // single use.
                panel.requestState(forceTitle?MenuScreen.STATE_STAGE_SELECT:MenuScreen.STATE_MAIN);
                // Title music starts here only on later entries, and only if the title page has
                // not already started it.
                if(!forceTitle&&!firstEntry&&!introShown) audio.playTitleMusic();
                firstEntry=false;
                forceTitle=false;
            }else if(savedIndex==-1){
                panel.requestState(MenuScreen.STATE_SOUND_PROMPT);
            }else{
                panel.requestState(MenuScreen.STATE_SOUND_PROMPT);
            }
            break;
        case 4:
            // leaveState nulls stage when gameplay ends, so a fresh core is made for each game.
            if(this.stage==null) this.stage=new GameCore();
            this.stage.bind(host);
            this.stage.start();
            break;
        default:
            break;
        }
        return true;
    }
    public boolean leaveState(){
        resetInput();
        clearKeyStack();
        switch(state){
        case 1:
            idleTick();
            break;
        case 3:
        case 6:
            panel.releaseResources();
            break;
        case 4:
            // Leaving gameplay frees the panel and the core, and clears the panel's level, player
            // and map links.
            panel.releaseResources();
            stage.release();
            stage=null;
            panel.level=null;
            panel.player=null;
            panel.map=null;
            break;
        case 0:
        case 2:
        case 5:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
            break;
        }
        prevState=state;
        // State 0 marks the gap between screens until enterState copies nextState in; nothing is
        // drawn for it.
        state=0;
        display.clearImages();
        return true;
    }
    public void resetInput(){
        keyPrev=0;
        keyNow=0;
        keyPressed=0;
        heldKeys=0;
        repeatKeys=0;
        clipId=-1;
        keyState=0;
    }
    public void readKeys(){
        keyNow=currentKeys(true);
        // Keeps only bits that were not set last frame: keyPrev 0x20 and keyNow 0x24 give
        // keyPressed 0x04.
        keyPressed=keyNow&~keyPrev;
        keyPrev=keyNow;
    }
    public int currentKeys(boolean z){
        int result;
        // With z true the value comes from the key stack, not from keyState, so a key pressed and
        // released between frames still appears.
        if(z) result=popKey(); else result=keyState;
        return result;
    }
    public void pushKey(int key){
        // Holds at most two entries. A value equal to the entry at keyDepth is not stored.
        // Reaching depth 2 steps back to 1, so the next pop reads the newer entry and the one
        // after it the older.
        if(key!=keyStack[keyDepth]){
            keyStack[keyDepth++]=key;
            if(keyDepth>=2) keyDepth=1;
        }
    }
    public void clearKeyStack(){
        keyDepth=0;
        for(int i=0;i<2;i++) keyStack[i]=0;
    }
    public int popKey(){
        // Reads the slot at the current depth: after one push of mask M, depth is 1, so the first
        // pop returns the empty slot 1 and the second returns M.
        int key=keyStack[keyDepth];
        keyStack[keyDepth]=0;
        if(keyDepth!=0) keyDepth--;
        return key;
    }
    public void waitFrame(){
        // Polls the clock without sleeping until 58 ms have passed since the previous call.
        while(System.currentTimeMillis()-lastFrameTime<58L) {
        }
        lastFrameTime=System.currentTimeMillis();
    }
    // maps a key code to a bit mask of game actions
    public int keyMask(int key){
        int mask=0;
        int status=999;
        // The -6, -7 and -8 soft keys map straight to 0x20, 0x40 and 0x20000 without the
        // game-action lookup.
        if(key==-6) mask|=0x20;
        else if(key==-7) mask|=0x40;
        else if(key==-8) mask|=0x20000;
        else try{
            // Any other code goes through the display's game-action mapping; an exception leaves
            // status 999, which matches none of the checks below.
            status=display.mapGameAction(key);
        }catch(Exception ex){
        }
        // Game actions 2, 5, 1 and 6 set the direction bits 4, 8, 1 and 2.
        if(status==2) mask|=4;
        if(status==5) mask|=8;
        if(status==1) mask|=1;
        if(status==6) mask|=2;
        // legacyKeys is set on every state change, so digit codes 52, 54, 50 and 56 also set the
        // same four direction bits.
        if(legacyKeys){
            if(key==52) mask|=4;
            if(key==54) mask|=8;
            if(key==50) mask|=1;
            if(key==56) mask|=2;
        }
        // Each digit also sets its own bit from 128 upward: code 53 gives 128<<5 = 4096.
        if(key>=48&&key<=57) mask|=128<<key-48;
        if(key==53||status==8) mask|=0x10;
        return mask;
    }
    public void keyDown(int key){
        for(int i=0;i<ignoredKeys.length;i++) if(ignoredKeys[i]==key) return;
        display.ready=true;
        // keyState accumulates all held bits, and the whole combined mask is pushed, not just the
        // new key.
        keyState|=keyMask(key);
        pushKey(keyState);
    }
    public void keyUp(int key){
        for(int i=0;i<ignoredKeys.length;i++) if(ignoredKeys[i]==key) return;
        keyState&=~keyMask(key);
    }
    // record layout: [0] save marker, [1] mode, [2] sound, [3] slot, [4] saved slot, [5..16] saved data
    public boolean saveState(boolean z){
        int pos=0;
        byte[]buffer=new byte[32];
        host.loadRecord(buffer);
        // Settings are written over the record loaded above, leaving the marker and progress bytes
        // as they were.
        if(z){
            buffer[pos+1]=soundOn;
            buffer[pos+2]=vibrationOn;
            buffer[pos+3]=(byte)slot;
        }else if(unlockedStage!=-1){
            // Marker 127 is the only value loadState accepts as saved progress.
            buffer[pos+0]=(byte)127;
            pos+=4;
            buffer[pos++]=(byte)unlockedStage;
            for(int i=0;i<12;i++) buffer[pos++]=stageProgress[i];
            hasSavedSlot=true;
        }else{
            // (byte)255 is -1, which loadState treats as no saved progress; the progress bytes are
            // left as loaded.
            buffer[pos+0]=(byte)255;
            buffer[pos+3]=(byte)slot;
            hasSavedSlot=false;
        }
        boolean result=host.saveRecord(buffer);
        byte[]unusedBuffer=(byte[])null;
        return result;
    }
    public boolean loadState(boolean z){
        int pos=0;
        byte[]buffer=new byte[32];
        // Returns false only when no record can be read.
        if(!host.loadRecord(buffer)) return false;
        if(!z){
            if(buffer[pos+0]!=(byte)127){
                hasSavedSlot=false;
                return false;
            }
            hasSavedSlot=true;
            pos+=4;
            unlockedStage=buffer[pos++];
            for(int i=0;i<12;i++) stageProgress[i]=buffer[pos++];
        }else{
            soundOn=buffer[pos+1];
            vibrationOn=buffer[pos+2];
            savedIndex=buffer[pos+3];
            slot=buffer[pos+3];
            // resourceNames has one entry, so any stored slot of 1 or more falls back to 0.
            if(savedIndex>=GameCanvasController.resourceNames.length){
                savedIndex=0;
                slot=0;
            }
        }
        byte[]unusedBuffer=(byte[])null;
        return true;
    }
    public final void loadStrings(){
        strings=loadStringArray(GameCanvasController.resourceNames[slot]);
        // When the slot's file does not load, each name is tried in order until one does.
        for(int i=0;strings==null&&i<GameCanvasController.resourceNames.length;i++) strings=loadStringArray(GameCanvasController.resourceNames[i]);
        strings[0]="";
    }
    public static final String[]loadStringArray(String name){
        return AppManager.readStringArray(new StringBuffer(String.valueOf(name)).append(".utf8").toString(),false);
    }
    public void reattach(GameEngine engine){
        host=engine;
        display=host.screen;
        audio=host.sound;
    }
    public boolean resetTimers(){
        dialogTicks=0;
        counter=0;
        return true;
    }
    public boolean idleTick(){
        return true;
    }
    public boolean updateSplash(){
        if(AppManager.isPaused()){
            // Undoes the step runFrame just added, so splash timing stalls while the app is
            // paused.
            counter-=58;
            if(counter<0) counter=0;
            return true;
        }
        if(logoId==0) logoId=findImage("s");
        // The first time past 2800, the second logo replaces the first; the second time, state 6
        // is requested.
        if(counter>2800){
            dialogTicks++;
            display.freeImage(logoId);
            if(dialogTicks==1) logoId=findImage("l");
            else if(dialogTicks==2) setState(6);
            counter=0;
        }
        return true;
    }
    public boolean drawSplash(){
        if(dialogTicks<2){
            // Fills the whole virtual screen, 65536 wide by 87381 high, in white (16777215) behind
            // the first logo and black behind the second.
            display.fillRectScaled(0,0,65536, 87381,dialogTicks==0?16777215:0);
            display.drawImageScaled(logoId,(65536>>1)-(display.imageWidthUnits(logoId)>>1),(87381>>1)-(display.imageHeightUnits(logoId)>>1));
        }
        return true;
    }
    public int findImage(String name){
        return display.loadImage(name);
    }
    public void loadPageImages(){
        logoId=findImage("t");
        textId=findImage("tt");
        if(!introShown){
            introShown=true;
            audio.playTitleMusic();
        }
        // keyDown sets ready again, so finishPage leaves this page after any key that is not
        // ignored.
        display.ready=false;
    }
    public void drawMenu(){
        display.drawImageScaled(logoId,(65536>>1)-(display.imageWidthUnits(logoId)>>1),(87381>>1)-(display.imageHeightUnits(logoId)>>1));
        display.drawImageScaled(textId,(65536>>1)-(display.imageWidthUnits(textId)>>1),(87381>>1)-(display.imageHeightUnits(textId)>>1));
        display.suspended=true;
        display.drawTextScaled(strings[19],1,1+8,0,0, 87381);
        display.suspended=false;
    }
    public boolean finishPage(){
        if(display.ready){
            display.freeImage(logoId);
            display.freeImage(textId);
            logoId=0;
            textId=0;
            setState(3);
            return false;
        }
        return true;
    }
    public void vibrate(int key){
        if(vibrationOn!=0&&hasVibration()){
            AppManager.asController(host);
            AppManager.vibrate(key);
        }
    }
    public boolean hasVibration(){
        // Support is probed once with vibrate(0) and cached in soundState: -1 unknown, 1
        // supported, 0 not supported.
        if(soundState<0){
            AppManager.asController(host);
            soundState=AppManager.vibrate(0)?1:0;
        }
        if(soundState==1) return true;
        return false;
    }
}

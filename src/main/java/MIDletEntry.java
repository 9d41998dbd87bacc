/*
 * Runs a quiz-style app on the App framework, where every value is kept in shared global string
 * settings. It sets up layout sizes, the get-more link and a daily rotating result on start, and
 * it routes named views to concrete view classes. When the calc view opens, it turns either an
 * accumulated score or a hash of the text inputs into a result number. It then loads that result's
 * localized property file and picks slide images and speeds. Entering the main view is first
 * diverted to the ad view, and key handling lets an LSK-then-RSK sequence advance the day's
 * result.
 */
import com.lunagames.pharo.core.App;
import com.lunagames.pharo.core.IView;
import com.lunagames.pharo.core.LunastreamsAd;
import com.lunagames.pharo.core.TextInputView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class MIDletEntry extends App
{
    /**
     * Current result number, shared by the static helpers; reset to 1 whenever the result-all view
     * opens.
     */
    static int result = 1;
    /**
     * Key code of the previous key event, pressed or released, used to detect an LSK-then-RSK
     * sequence.
     */
    int lastkey;
    /**
     * View to show on the next view change in place of the requested one; SYSTEMVIEW_NONE when
     * nothing is pending.
     */
    int viewGoto=SYSTEMVIEW_NONE;
    
    /**
     * Runs per-view setup before the framework switches views, so the calc view has its result
     * globals filled before it is drawn.
     */
    protected void onViewChange(int view,int prevView)
    {
        if(view == getGlobalValueInt("view.calc"))
            calcResult();
        else if(view == getGlobalValueInt("view.result-all"))
            result = 1;
        else if(view == getGlobalValueInt("view.main"))
        {
            // Leaving a score or group behind would make the next calc skip the input hash, so
            // both are cleared on return to main.
            setGlobalValue("result.score","");
            setGlobalValue("result.group","");
        }
        
        int viewNow = view;
        // A pending target wins over the requested view and is consumed, so the diversion happens
        // only once per request.
        if(viewGoto != SYSTEMVIEW_NONE)
        {
            viewNow = viewGoto;
            viewGoto = SYSTEMVIEW_NONE;
        }
        else
        {
            // Asking for main stores main as pending and shows the ad view instead, so the next
            // view change lands on main whatever view it asked for.
            viewGoto = SYSTEMVIEW_NONE;
            if(view == getGlobalValueInt("view.main"))
                viewGoto = view;
            
            if(viewGoto != SYSTEMVIEW_NONE)
                viewNow = getGlobalValueInt("view.ad");
        }
        
        super.onViewChange(viewNow,prevView);
        // The ad prefetch runs after the switch and only for the about, help and result views.
        if(view == App.getGlobalValueInt("view.about") ||
           view == App.getGlobalValueInt("view.help") ||
           view == App.getGlobalValueInt("view.result"))
            LunastreamsAd.prefetch();
    }
   
    /**
     * Blanks the result text, image and property globals and resets the header to the main string,
     * so values from one result cannot show through another.
     */
    public static void clearResult()
    {
      setGlobalValue("result.title", "");
      setGlobalValue("result.text", "");
      setGlobalValue("result.text-long", "");
      setGlobalValue("result.img", "");
      setGlobalValue("result.header", App.getGlobalValue("str.main"));
      setGlobalValue("prop.a", "");
      setGlobalValue("prop.b", "");
    }
    
    /**
     * Chooses the result number and loads its content. A non-empty group prefixes the items key
     * with "group." so each group can have its own item count.
     */
    private void calcResult()
    {
      clearResult();
      String rg = getGlobalValue("result.group", "");      
      if(rg.length() > 0)
        rg = rg+".";
      
      int score = getGlobalValueInt("result.score", -1);
      String sScore = App.getGlobalValue("result.score","");
      // A non-empty score string means the views built up a score, which is clamped to
      // 1..resultMax; for example, a score of 12 with 10 items gives 10, and -3 gives 1.
      if(sScore.length() > 0)
      {
        int resultMax = getGlobalValueInt(rg+"result.items", 1);
        if(score > resultMax)
            score = resultMax;
        if(score<=0)
            score=1;
        result = score;
      }
      else
      {
        // Without a score, the result is derived from the inputs, so the same answers always give
        // the same result.
        int resultMax = getGlobalValueInt(rg+"result.items", 1);
        long resultSeed = 0;
        long propASeed = 0;
        long propBSeed = 0;
        boolean propSwitch = true;
        String inputTxt=getGlobalValue("input.1", "-");
        
        // Inputs 2..input.items are appended to input.1, with "-" for any missing one.
        for (int ip = 2; ip <= getGlobalValueInt("input.items", 1);ip++)
          inputTxt = inputTxt+getGlobalValue("input."+ip, "-");
        
        
        // Lower-casing makes the hash ignore letter case.
        inputTxt = inputTxt.toLowerCase();
        
        for(int i=0; i<inputTxt.length(); i++)
        {
          // Each character is weighted by its position, so order matters. For "ab", the seed is
          // 97*0 + 98*1 = 98, while the prop seeds get 97 (even positions) and 98 (odd positions).
          resultSeed += (inputTxt.charAt(i)*i);
          if(propSwitch)
            propASeed += inputTxt.charAt(i);
          else
            propBSeed += inputTxt.charAt(i);
          
          if(propSwitch == false)
            propSwitch = true;
          else
            propSwitch = false;
        }
        
        // java.util.Random with a fixed seed returns the same sequence every time, which keeps the
        // result repeatable for equal input.
        Random random = new Random();
        random.setSeed(resultSeed);
        // The remainder lies in -(resultMax-1)..resultMax-1. Negating and adding 1 maps it into
        // 1..resultMax.
        result = random.nextInt() % resultMax;
        if(result<0)
          result = -result;
     
        result++;
        
        if(result == 0)
          result = 1;
        
        if(result > resultMax)
          result = resultMax;
      }
      loadResultFile(result);
    }
    
    /**
     * Publishes the result number, loads the matching property file and sets up the slides; it can
     * also be called on its own to show a given result.
     */
    public static void loadResultFile(int resultNr)
    {
      setGlobalValue("result.number", ""+resultNr);
      
      // The group joins the file name with "_", not the "." used for keys. Group "x", result 3 and
      // language "en" give "/x_result3_en.prop".
      String rg = getGlobalValue("result.group", "");      
      if(rg.length() > 0)
        rg = rg+"_";
      
      loadGlobalValues("/"+rg+"result"+resultNr+"_"+getGlobalValue("sys.lang")+".prop");
    
    
      // Input 2 defaults to "m"; any other value selects the second slide table.
      boolean male = getGlobalValue("input.2", "m").compareTo("m") == 0;
      
      initTestSlides(male, resultNr);
      
    }
    
    /**
     * Sets the three slide images and heart speeds from two ten-entry tables. Result numbers
     * outside 1..10 keep the 50/50/50 defaults and the first image set.
     */
    private static void initTestSlides (boolean male, int resultNr)
    {
      int speed1=50,speed2=50,speed3=50;
      String image1="/babe1.png",image2="/stud1.png",image3="/babe2.png";
      if(male)
      {
        if(resultNr == 1)
        {
          speed1 = 100; speed2 = 0; speed3 = 100;
          image1="/babe1.png";image2="/stud1.png";image3="/babe2.png";
        }
        if(resultNr == 2)
        {
          speed1 = 20; speed2 = 100; speed3 = 20;
          image1="/stud1.png";image2="/babe1.png";image3="/stud2.png";
        }
        if(resultNr == 3)
        {
          speed1 = 90; speed2 = 40; speed3 = 100;
          image1="/babe3.png";image2="/stud3.png";image3="/babe4.png";
        }
        if(resultNr == 4)
        {
          speed1 = 40; speed2 = 90; speed3 = 60;
          image1="/stud3.png";image2="/babe2.png";image3="/stud4.png";
        }
        if(resultNr == 5)
        {
          speed1 = 70; speed2 = 90; speed3 = 90;
          image1="/babe1.png";image2="/stud1.png";image3="/babe2.png";
        }
        if(resultNr == 6)
        {
          speed1 = 70; speed2 = 50; speed3 = 90;
          image1="/stud1.png";image2="/babe4.png";image3="/stud4.png";
        }
        if(resultNr == 7)
        {
          speed1 = 20; speed2 = 90; speed3 = 30;
          image1="/babe1.png";image2="/stud1.png";image3="/babe2.png";
        }
        if(resultNr == 8)
        {
          speed1 = 80; speed2 = 30; speed3 = 100;
          image1="/stud3.png";image2="/babe3.png";image3="/stud2.png";
        }
        if(resultNr == 9)
        {
          speed1 = 30; speed2 = 100; speed3 = 0;
          image1="/babe3.png";image2="/stud3.png";image3="/babe1.png";
        }
        if(resultNr == 10)
        {
          speed1 = 100; speed2 = 0; speed3 = 100;
          image1="/stud3.png";image2="/babe4.png";image3="/stud2.png";
        }
      }
      else
      {
        if(resultNr == 1)
        {
          speed1 = 0; speed2 = 100; speed3 = 0;
          image1="/babe1.png";image2="/stud1.png";image3="/babe2.png";
        }
        if(resultNr == 2)
        {
          speed1 = 100; speed2 = 20; speed3 = 100;
          image1="/stud1.png";image2="/babe1.png";image3="/stud2.png";
        }
        if(resultNr == 3)
        {
          speed1 = 30; speed2 = 100; speed3 = 400;
          image1="/babe3.png";image2="/stud3.png";image3="/babe4.png";
        }
        if(resultNr == 4)
        {
          speed1 = 70; speed2 = 60; speed3 = 90;
          image1="/stud3.png";image2="/babe2.png";image3="/stud4.png";
        }
        if(resultNr == 5)
        {
          speed1 = 70; speed2 = 90; speed3 = 90;
          image1="/babe1.png";image2="/stud1.png";image3="/babe2.png";
        }
        if(resultNr == 6)
        {
          speed1 = 60; speed2 = 90; speed3 = 50;
          image1="/stud1.png";image2="/babe4.png";image3="/stud4.png";
        }
        if(resultNr == 7)
        {
          speed1 = 90; speed2 = 30; speed3 = 90;
          image1="/babe1.png";image2="/stud3.png";image3="/babe2.png";
        }
        if(resultNr == 8)
        {
          speed1 = 20; speed2 = 100; speed3 = 20;
          image1="/stud3.png";image2="/babe3.png";image3="/stud2.png";
        }
        if(resultNr == 9)
        {
          speed1 = 80; speed2 = 10; speed3 = 100;
          image1="/babe3.png";image2="/stud4.png";image3="/babe1.png";
        }
        if(resultNr == 10)
        {
          speed1 = 0; speed2 = 100; speed3 = 0;
          image1="/stud3.png";image2="/babe4.png";image3="/stud2.png";
        }
      }
      // Speeds are stored as decimal strings, like every other global.
      setGlobalValue("slide.heart-speed.1", ""+speed1);
      setGlobalValue("slide.heart-speed.2", ""+speed2);
      setGlobalValue("slide.heart-speed.3", ""+speed3);
      setGlobalValue("slide.image.1", image1);
      setGlobalValue("slide.image.2", image2);
      setGlobalValue("slide.image.3", image3);
    }
    
    /**
     * Font names containing "header" get medium bold and are checked first, so "header-bold" is
     * medium. Other names containing "bold" get small bold, and the rest fall through to the
     * framework.
     */
    protected Font onGetFont(String ft)
    {
      return (ft.indexOf("header")>-1)
        ? Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)
        : ((ft.indexOf("bold") > -1)
            ? Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL)
            : super.onGetFont(ft));
    }

    /**
     * Maps view type names from the app's view definitions to concrete classes; unknown names go
     * to the framework, which may return null.
     */
    public IView onCreateView(String name)
    {
      IView view=null;
      if (name.compareTo("app.calc")==0)
        view=new HeartbeatScanner();
      else if (name.compareTo("app.result-title")==0)
        view = new ResultTitle();
      else if (name.compareTo("pharo.ex.textinput")==0)
        view=new TextInputView();
      else if (name.compareTo("pharo.ex.ad")==0)
        view=new LunastreamsAd();
      else
        view=super.onCreateView(name);
      return view;
    }

    /**
     * Order matters here: channel.prop must be loaded before the design and result setup reads its
     * values, and the start view is chosen before the language check may replace it.
     */
    public void onStart()
    {
      super.onStart();
      loadGlobalValues("/channel.prop");
      initDesignGlobals();
      initGetMore();
      initResultToday();
      
      LunastreamsAd.prefetch();
      
      if(getGlobalValue("splash", "-").compareTo("true") == 0)
      {
        setView(getGlobalValueInt("view.splash"));
        // view.start records which view the app began on, splash or main.
        setGlobalValue("view.start", getGlobalValue("view.splash"));
      }
      else
      {
        setView(getGlobalValueInt("view.main"));
        setGlobalValue("view.start", getGlobalValue("view.main"));
      }
      
      // On first launch, the language chooser replaces whichever start view was just set.
      if(isFirstLaunch() &&
         getGlobalValue("select-lang", "-").compareTo("true") == 0)
        setView(getGlobalValueInt("view.lang"));
      
      setGlobalValue("adson", "true");
      // The splash view is expected to move on to main afterwards.
      setGlobalValue("view.after-splash", getGlobalValue("view.main"));
    }
    
    /**
     * Precomputes pixel sizes as globals so layouts can refer to them by name, for example szw-50
     * is 88 on a 176-pixel-wide display, using truncating integer division.
     */
    private void initDesignGlobals()
    {
      int i;
      final int w=DISPLAYWIDTH,h=VIEWHEIGHT;
      for (i=10; i<=100; i+=10)
      {
        setGlobalValue("szw-"+i, ""+((w*i)/100), false);
      }
      for (i=10; i<=100; i+=10)
      {
        setGlobalValue("szh-"+i, ""+((h*i)/100), false);
      }
      
      Image imgMen = loadImage("/top_header.png",true);
      setGlobalValue("sz-header-w", ""+imgMen.getWidth(), false);
      setGlobalValue("sz-header-h", ""+imgMen.getHeight(), false);
      
      // The body is inset 4 pixels on each side and starts one pixel below the header image.
      setGlobalValue("sz-body-x", "4", false);
      setGlobalValue("sz-body-w",
                     ""+(DISPLAYWIDTH-getGlobalValueInt("sz-body-x")*2), false);
      setGlobalValue("sz-body-y", ""+(imgMen.getHeight()+1), false);
      setGlobalValue("sz-body-h",
                     ""+(VIEWHEIGHT-getGlobalValueInt("sz-body-y")-1), false);
      
      setGlobalValue("sz-menu-y", ""+(imgMen.getHeight()+App.getScrollIconSize()), false);
      imgMen = loadImage("/menu_bg.png",true);
      // Centers the menu background horizontally; sz-menubottom is 3 less than the menu height.
      setGlobalValue("sz-menu-x", ""+((DISPLAYWIDTH/2)-(imgMen.getWidth()/2)), false);
      setGlobalValue("sz-menu-w", ""+imgMen.getWidth(), false);
      setGlobalValue("sz-menu-h", ""+(imgMen.getHeight()+1), false);
      setGlobalValue("sz-menubottom", ""+(getGlobalValueInt("sz-menu-h")-3), false);
      setGlobalValue("sz-menufull-h",
         ""+(VIEWHEIGHT-getGlobalValueInt("sz-menu-y")-App.getScrollIconSize()), false);
      
      // The lower-menu and top-body values split the area below the header into two halves, and
      // sz-topbody-div is the y of that split.
      imgMen = getImage("/top_header.png");
      setGlobalValue("sz-lowmenu-y",
         ""+(((VIEWHEIGHT-imgMen.getHeight())/2)+imgMen.getHeight()+App.getScrollIconSize()), false);
      setGlobalValue("sz-lowmenufull-h",
         ""+(VIEWHEIGHT-getGlobalValueInt("sz-lowmenu-y")-App.getScrollIconSize()), false);
     
      setGlobalValue("sz-topbody-y",""+(imgMen.getHeight()+1), false);
      setGlobalValue("sz-topbody-h",
         ""+(((VIEWHEIGHT-imgMen.getHeight())/2)-2), false);
      setGlobalValue("sz-topbody-div",
         ""+(((VIEWHEIGHT-imgMen.getHeight())/2)+imgMen.getHeight()), false);
     
      // The info layout puts a square image of 64 pixels, or 48 on screens up to 142 pixels tall,
      // at the left below the header, with the title to its right and the text below both.
      int sizeImg = 64;
      if(DISPLAYHEIGHT <= 142) sizeImg = 48;
      setGlobalValue("info.title.x", ""+sizeImg);
      setGlobalValue("info.title.y", ""+imgMen.getHeight());
      setGlobalValue("info.title.w", ""+(DISPLAYWIDTH-sizeImg));
      setGlobalValue("info.title.h", ""+sizeImg);
      
      setGlobalValue("info.text.x", "0");
      setGlobalValue("info.text.y",
        ""+(imgMen.getHeight()+sizeImg));
      setGlobalValue("info.text.w", ""+DISPLAYWIDTH);
      setGlobalValue("info.text.h",
        ""+(VIEWHEIGHT-getGlobalValueInt("info.text.y")));

      setGlobalValue("info.img.x", "0");
      setGlobalValue("info.img.y", ""+imgMen.getHeight());
      setGlobalValue("info.img.w", ""+sizeImg);
      setGlobalValue("info.img.h", ""+sizeImg);

      setGlobalValue("info.header.x", "0");
      setGlobalValue("info.header.y", "0");
      setGlobalValue("info.header.w", ""+DISPLAYWIDTH);
      setGlobalValue("info.header.h", ""+imgMen.getHeight());
    }
    
    /**
     * Resolves the get-more link. An empty or missing value stays empty, a value containing "JAD"
     * is replaced by the app property More-URL, and the result is never null.
     */
    private void initGetMore()
    {
      String gmUrl = App.getGlobalValue("url.getmore");
      if (gmUrl!=null && gmUrl.length()>0)
      {
        if (gmUrl.indexOf("JAD")!=-1)
        {
          gmUrl = App.getProperty("More-URL");
          if (gmUrl==null || gmUrl.length()==0)
            gmUrl = "";
        }
      }
      else
        gmUrl = "";
      
      App.setGlobalValue("url.getmore",gmUrl);
    }
    
    /**
     * Intercepts global writes. Score-plus and score-min adjust result.score instead of being
     * stored plainly, and a non-numeric amount counts as 0, so "x" leaves the score unchanged.
     */
    protected void onSetGlobalValue(String name,String value)
    {
      if(name.compareTo("result.score-plus") == 0)
      {
        int plus=0;
        try{plus = Integer.parseInt(value);}catch(Exception e){}
        setGlobalValue("result.score",
           ""+(getGlobalValueInt("result.score",0)+plus));
      }
      else if(name.compareTo("result.score-min") == 0)
      {
        int min=0;
        try{min = Integer.parseInt(value);}catch(Exception e){}
        setGlobalValue("result.score",
           ""+(getGlobalValueInt("result.score",0)-min));
        
      }
      
      // Sound on selects item-select sound 1, and any other value selects 2.
      if (name.compareTo("sys.sound")==0)
      {
        if (value.compareTo("on")==0)
        {
          setGlobalValue("sound.item-select","1",false);
        }
        else
        {
          setGlobalValue("sound.item-select","2",false);
        }
      }
      
      super.onSetGlobalValue(name,value);

      // The language is stored again and system settings are saved after the framework has handled
      // the change.
      if (name.compareTo("sys.lang")==0)
      {
        setGlobalValue("sys.lang", value, false);
        saveSystemSettings();
      }
    }

    /**
     * Only the day of the month is used, so a saved day of 5 matches the 5th of any month.
     */
    int getToday()
    {
      return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Advances result.today once per new day, wrapping after the last item: with 5 items, 5
     * becomes 1. It is saved at once, so restarts on the same day keep the same result.
     */
    private void initResultToday()
    {
      loadSettings();
      
      int contentItems = getGlobalValueInt("result.items", 1);
      int index=getGlobalValueInt("result.today");
      int contentDay=getGlobalValueInt("_save.day");
      int today=getToday();
      
      if (contentDay!=today)
      {
        index++;
        if (index > contentItems)
          index=1;
        setGlobalValue("result.today", ""+index);
        setGlobalValue("_save.day", ""+today);
        saveSettings();
      }
    }

    private void loadSettings()
    {
      // A missing record gives 0 for both values, so the first run moves the index to 1 and saves
      // the current day.
      byte[] data=loadData("today_"+APPID);
      if (data==null)
      {
        setGlobalValue("result.today", "0", false);
        setGlobalValue("_save.day", "0", false);
      }
      else
      {
        ByteArrayInputStream bin=new ByteArrayInputStream(data);
        DataInputStream din = new DataInputStream(bin);
        try
        {
          // Read order matches the write order in saveSettings: the index, then the day. A short
          // or damaged record leaves any values already read and skips the rest.
          int val=din.readInt();
          setGlobalValue("result.today", ""+val, false);
          val=din.readInt();
          setGlobalValue("_save.day", ""+val, false);
        }
        catch (Exception e)
        {
        }
      }
    }

    /**
     * Writes the index and the day as two ints under the same record name loadSettings reads;
     * write or save failures are ignored.
     */
    public static void saveSettings()
    {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);
      try
      {
        dout.writeInt(getGlobalValueInt("result.today", 1));
        dout.writeInt(getGlobalValueInt("_save.day", 0));
        saveData("today_"+APPID, bout.toByteArray());
      }
      catch (Exception e)
      {
      }
    }
    
    protected void onKeyEvent(boolean pressed, int key)
    {
      if(getCurrentView() == getGlobalValueInt("view.result-today"))
      {
        // LSK followed by RSK advances today's result
        if(lastkey == LSK && key == RSK)
        {
          // Wraps to 1 past the item count, which defaults to 100 here.
          int index = getGlobalValueInt("result.today");
          int contentItems = getGlobalValueInt("result.items", 100);
          index++;
          if (index>contentItems)
            index=1;
          setGlobalValue("result.today", ""+index);
          saveSettings();
        }
      }
      // This is updated on every key event, so RSK advances the result only when the event just
      // before it was LSK.
      lastkey = key;
      super.onKeyEvent(pressed, key);
    }
}

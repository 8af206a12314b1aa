/*
 * Starts the application and then serves as the action handler for the engine, message box and
 * command menu. On the first start it sets the locale and initialises the shared engine. It then
 * reads the screen holder and resources from the engine, hooks up the splash screen, message box
 * and command menu, builds the navigator and shared commands, and creates the app controller.
 * After that, commands either close an active message box or go to the app controller, and keys go
 * to the controller depending on the navigator's selected entry.
 */
package com.oz.mobile.libraries.application;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

import unnamed.ActionHandler;
import unnamed.ActionCommand;
import unnamed.AppController;
import unnamed.BaseScreen;
import unnamed.CommandMenu;
import unnamed.CommandSet;
import unnamed.Config;
import unnamed.GameManager;
import unnamed.ListEntry;
import unnamed.MenuList;
import unnamed.MessageBox;
import unnamed.ResourceStore;
import unnamed.ScreenManager;
import unnamed.SplashScreen;
import unnamed.Strings;
import unnamed.TextUtils;

/**
 * MIDlet entry point that wires the shared engine, screens and dialogs and forwards commands and
 * keys to the app controller.
 */
public class Messenger
  extends MIDlet
  implements ActionHandler, Runnable
{
  /**
   * Static, so it outlives a single startApp call; it is set true only at the end of startApp,
   * which makes every later call take the resume path.
   */
  public static boolean started = false;
  private GameManager engine;
  public ScreenManager screens;
  public MessageBox messageBox;
  public ResourceStore resources;
  public CommandMenu commandMenu;
  public MenuList navigator;
  public AppController controller;
  /**
   * Assigned by the constructor, so getInstance returns null until a Messenger has been
   * constructed.
   */
  private static Messenger instance;
  
  public Messenger()
  {
    instance = this;
  }
  
  public static Messenger getInstance()
  {
    return instance;
  }
  
  public void startApp()
  {
    // The full setup runs only on the first start; later calls after a pause just resume the
    // existing app controller.
    if (!started)
    {
      String langParam = "de";
      String curLocale;
      if (!TextUtils.isEmpty(langParam))
      {
        // default locale, replaced by a two-letter LANGUAGE property if present
        curLocale = langParam;
        GameManager.locale = curLocale;
        curLocale = getAppProperty("LANGUAGE");
        // The property is lowercased and accepted only when its trimmed length is 2; for example
        // "EN" becomes "en", while "eng" is ignored and the locale stays "de".
        if (curLocale != null && !TextUtils.isEmpty(curLocale = curLocale.toLowerCase())) {
          if (curLocale.trim().length() == 2) {
            GameManager.locale = curLocale;
          }
        }
      }
      GameManager.loaded = false;
      
      // The engine must be initialised before its screen holder and the shared resources are read
      // on the following lines.
      this.engine = GameManager.getInstance();
      this.engine.init(this, "OMC", Strings.appStrings, Config.appConfig);
      this.engine.listener = this;
      this.screens = this.engine.screenHolder;
      this.resources = GameManager.resources;
      this.screens.init();
      
      SplashScreen.getInstance().fallbackHandler = this;
      this.messageBox = MessageBox.getInstance();
      this.messageBox.listener = this;
      this.commandMenu = CommandMenu.getInstance();
      this.commandMenu.listener = this;
      
      // The navigator has to be built first because it creates the shared commands that the app
      // controller may use when it is constructed.
      initNavigator();
      initController();
      BaseScreen.setActive(true);
    }
    else
    {
      // Relies on the controller that was created during the first start.
      this.controller.resume();
    }
    started = true;
  }
  
  public final void initController()
  {
    this.controller = new AppController(this);
    // The controller is resumed right after construction, so the first start leaves it in the same
    // running state as a later resume.
    this.controller.resume();
  }
  
  public final void initNavigator()
  {
    this.navigator = new MenuList();
    // Uses the resources assigned in startApp, so this must not run before the engine is
    // initialised.
    this.navigator.setArrowImages(this.resources.loadImage("/leftarrow"), this.resources.loadImage("/rightarrow"));
    this.navigator.enabled = false;
    initCommands();
  }
  
  public void pauseApp()
  {
    // The controller is null if the app is paused before the first startApp completes.
    if (this.controller != null) {
      this.controller.pause();
    }
  }
  
  public void destroyApp(boolean unconditional)
  {
    if (this.controller != null) {
      // Saving happens only when the app controller asks for it; notifyDestroyed is called either
      // way.
      if (this.controller.saveOnExit) {
        this.controller.save();
      }
    }
    notifyDestroyed();
  }
  
  public void run() {}
  
  public final void onCommand(Command command, Object sender)
  {
    if (MessageBox.isActive())
    {
      // While a message box is showing, its type decides whether the command closes it directly
      // (1) or goes to the app controller first (2); a result of 0 leaves the box open.
      int opcode = classifyCommand(command);
      if (opcode == 2) {
        // The controller's result replaces the classification, so it can keep the box open by
        // returning 0.
        opcode = this.controller.handleCommand(command, sender);
      }
      if (opcode != 0)
      {
        this.messageBox.resetCommands();
        this.messageBox.dismiss();
        // Only when the controller's dialog is the screen on top does the app step back and
        // refresh the splash screen.
        if (this.controller.dialog != null) {
          if (this.screens.current == this.controller.dialog)
          {
            this.screens.goBack();
            SplashScreen.refresh();
          }
        }
      }
    }
    else
    {
      int scrId = 0;
      if ((sender instanceof BaseScreen)) {
        scrId = ((BaseScreen)sender).ownerId;
      } else {
        scrId = this.controller.screenIdOf(sender);
      }
      // Commands reach the controller only when the owner id lies strictly between 1000 and 1999;
      // for example 1500 is dispatched, while 1000 and 1999 are dropped.
      if ((scrId <= 1000) || (scrId >= 1999)) {
        return;
      }
      this.controller.dispatchCommand(command, sender);
    }
  }
  
  public final boolean onKey(int keyCode)
  {
    ListEntry nav = this.navigator.getSelectedItem();
    // Only entries 101 to 107 pass the key on. The method returns true in every case, so the key
    // counts as handled even when it is ignored.
    switch (nav.itemId)
    {
    case 101: 
    case 102: 
    case 105: 
    case 103: 
    case 104: 
    case 106: 
    case 107: 
      this.controller.onKey(keyCode);
      break;
    }
    return true;
  }
  
  public final int classifyCommand(Command command)
  {
    // Never returns 0: a box of type 2001 yields 1 and any other type yields 2.
    int result = 2;
    switch (this.messageBox.type)
    {
    case 2001: 
      return 1;
    }
    return result;
  }
  
  public final void initCommands()
  {
    // Any exception while reading strings is swallowed, which leaves the commands after the
    // failing one unassigned and skips the reset of the message box commands.
    try
    {
      CommandSet.okCommand = new ActionCommand(this.resources.getString(184), 2, 1);
      CommandSet.closeCommand = new ActionCommand(this.resources.getString(226), 2, 1);
      CommandSet.cancelCommand = new ActionCommand(this.resources.getString(58), 1, 1);
      CommandSet.selectCommand = new ActionCommand(this.resources.getString(64), 2, 2);
      CommandSet.nextCommand = new ActionCommand(this.resources.getString(104), 1, 2);
      CommandSet.previousCommand = new ActionCommand(this.resources.getString(105), 1, 2);
      CommandSet.exitCommand = new ActionCommand(this.resources.getString(112), 1, 1);
      new ActionCommand(this.resources.getString(156), 2, 1);
      CommandSet.helpCommand = new ActionCommand(this.resources.getString(132), 2, 1);
      CommandSet.menuCommand = new ActionCommand(this.resources.getString(64), 2, 2);
      CommandSet.homeCommand = new ActionCommand("HOME", 2, 1);
      CommandSet.backCommand = new ActionCommand(this.resources.getString(155), 2, 1);
      CommandSet.saveCommand = new ActionCommand(this.resources.getString(238), 2, 1);
      CommandSet.clearCommand = new ActionCommand(this.resources.getString(144), 2, 2);
      this.messageBox.resetCommands();
    }
    catch (Exception e) {}
  }
}

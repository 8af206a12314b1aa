/*
 * Runs one long user scenario against a single emulated device as ordered JUnit tests. The class
 * fixture writes a user file, starts the gateway on it, boots the headless emulator and loads the
 * scenario class through the MIDlet's own class loader. It then hands that class a buffer of
 * emulator messages and runs its "attach" step. Each test calls one public static scenario method
 * by name. All steps share one running MIDlet and one gateway, so the sorted order of the test
 * names decides the state each step starts from.
 */
package unnamed;

import com.oz.mobile.libraries.application.Messenger;

import gateway.Gateway;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The MIDlet as a user runs it: started in MicroEmulator's headless device, driven by key codes
 * on its canvas, talking to the gateway stand-in on the port the settings name. The steps are in
 * MessengerScenario, run inside the MIDlet's class loader.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessengerTest {
    private static Gateway gateway;
    /**
     * Loaded through the MIDlet's loader, so it is a different class from the MessengerScenario
     * this test compiles against; its members are reached only by reflection.
     */
    private static Class<?> scenario;

    @BeforeClass
    public static void start() throws Throwable {
        File users = File.createTempFile("users", ".txt");
        users.deleteOnExit();
        // Try-with-resources closes the file, so all three user lines are on disk before the
        // gateway is given the path.
        try (FileWriter out = new FileWriter(users)) {
            out.write("gtlk:bob:geheim:ben\ngtlk:ben:geheim:bob\ngtlk:dora:geheim\n");
        }
        gateway = new Gateway(users.getPath(), "none");
        // The same port appears in the update address written further down.
        gateway.start(18080);
        // a store in memory, so every run starts as a fresh install
        Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "Messenger.jad", Messenger.class.getName()});
        // Headless.main must have created the MIDlet by the time it returns, or getCurrentMIDlet
        // has nothing to give a loader from.
        scenario = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(MessengerScenario.class.getName());
        // StringBuffer is a platform class, so both class loaders see the same type and the
        // scenario's static field can hold it; final lets the listener capture it.
        final StringBuffer platformRequests = new StringBuffer();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                // Only the text is kept, one message per line; level, title and any Throwable are
                // dropped.
                platformRequests.append(text).append('\n');
            }
        });
        // A null target sets a static field, so platformRequests must be public static in the
        // scenario and accept a StringBuffer.
        scenario.getField("platformRequests").set(null, platformRequests);
        step("attach");
    }

    @AfterClass
    public static void stop() {
        gateway.stop();
    }

    /**
     * getMethod finds only public methods, and invoke(null) with no arguments needs them static
     * and parameterless.
     */
    private static void step(String name) throws Throwable {
        try {
            scenario.getMethod(name).invoke(null);
        } catch (InvocationTargetException e) {
            // Rethrowing the cause lets JUnit report the scenario's own assertion or exception
            // instead of the reflection wrapper.
            throw e.getCause();
        }
    }

    /**
     * Prefixes fix the order under NAME_ASCENDING: a_startsOn sorts before a_tabs because 's' is
     * below 't'.
     */
    @Test
    public void a_startsOnTheOfflineContactListOfTheFirstAccount() throws Throwable {
        step("startsOnTheOfflineContactListOfTheFirstAccount");
    }

    @Test
    public void a_tabsSwitchAccounts() throws Throwable {
        step("tabsSwitchAccounts");
    }

    @Test
    public void b_shippedTextsColoursAndKeysLoad() throws Throwable {
        step("shippedTextsColoursAndKeysLoad");
    }

    @Test
    public void b_storedListsAndRecordsComeBackWhole() throws Throwable {
        step("storedListsAndRecordsComeBackWhole");
    }

    @Test
    public void b_listsMenusAndGridsKeepValidSelections() throws Throwable {
        step("listsMenusAndGridsKeepValidSelections");
    }

    @Test
    public void b_textImagesAndBoxesComeOutWhole() throws Throwable {
        step("textImagesAndBoxesComeOutWhole");
    }

    @Test
    public void b_textEntryModesAndTheSymbolPicker() throws Throwable {
        step("textEntryModesAndTheSymbolPicker");
    }

    @Test
    public void c_wrongPasswordIsRefusedAndTheAccountStaysOffline() throws Throwable {
        step("wrongPasswordIsRefusedAndTheAccountStaysOffline");
    }

    @Test
    public void d_loginLoadsTheContactList() throws Throwable {
        step("loginLoadsTheContactList");
    }

    @Test
    public void e_messagesCrossTheGatewayBothWays() throws Throwable {
        step("messagesCrossTheGatewayBothWays");
    }

    @Test
    public void e_n0SwitchingChatsKeepsTheirDrafts() throws Throwable {
        step("switchingChatsKeepsTheirDrafts");
    }

    @Test
    public void e_n1LinksAndNumbersUnderTheCursorGoToThePhone() throws Throwable {
        step("linksAndNumbersUnderTheCursorGoToThePhone");
    }

    @Test
    public void e_nConversationIsStoredAndClosesFromTheList() throws Throwable {
        step("conversationIsStoredAndClosesFromTheList");
    }

    @Test
    public void e_searchFiltersTheListAndLeavingRestoresIt() throws Throwable {
        step("searchFiltersTheListAndLeavingRestoresIt");
    }

    @Test
    public void e_x1AddedContactIsListedAndAskedForPermission() throws Throwable {
        step("addedContactIsListedAndAskedForPermission");
    }

    @Test
    public void e_x2AddMeRequestIsAllowed() throws Throwable {
        step("addMeRequestIsAllowed");
    }

    @Test
    public void e_x3RenamedContactKeepsItsNewName() throws Throwable {
        step("renamedContactKeepsItsNewName");
    }

    @Test
    public void e_x4BlockedContactCantWriteUntilUnblocked() throws Throwable {
        step("blockedContactCantWriteUntilUnblocked");
    }

    @Test
    public void e_x5RemovedContactLeavesTheList() throws Throwable {
        step("removedContactLeavesTheList");
    }

    /**
     * Under name sorting e_x35 runs before e_x3Renamed, since '5' sorts below 'R' after the shared
     * "e_x3".
     */
    @Test
    public void e_x35PhoneBookLinkIsKeptUntilUnlinked() throws Throwable {
        step("phoneBookLinkIsKeptUntilUnlinked");
    }

    @Test
    public void f_ownStatusReachesOtherUsers() throws Throwable {
        step("ownStatusReachesOtherUsers");
    }

    @Test
    public void f_settingsAreSavedAndInForce() throws Throwable {
        step("settingsAreSavedAndInForce");
    }

    @Test
    public void f_updateCheckFindsNoneOrOffersAForcedUpdate() throws Throwable {
        // The gateway's update answer is changed between the two steps, so both have to run inside
        // one test.
        gateway.update = "none";
        step("updateCheckFindsNoNewVersion");
        gateway.update = "http://127.0.0.1:18080/neu.jad|Neue Version|forced";
        step("forcedUpdateIsOffered");
        // Puts the gateway back on "none" for the later tests.
        gateway.update = "none";
    }

    @Test
    public void g_logoutTakesTheAccountOffline() throws Throwable {
        step("logoutTakesTheAccountOffline");
    }

    @Test
    public void h_exitSavesTheConversations() throws Throwable {
        step("exitSavesTheConversations");
    }
}

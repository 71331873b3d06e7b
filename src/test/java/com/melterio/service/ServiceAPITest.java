/*
 * Calls the Retrofit interface built by ServiceAPI directly on the JVM, without Robolectric,
 * against a BackendServer started once for the class. melterio.backend is set before
 * getServiceAPIClient(null) builds the client, which then reaches that server. Each call runs
 * synchronously with execute, and the tests read the bodies. They cover activation, outlet
 * assignment and catalog sync for account 7, passwords kept out of URLs, and the two shapes a
 * refusal takes.
 */
package com.melterio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;
import com.melterio.models.ManualSync;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;
import retrofit2.Response;

public class ServiceAPITest {
    private static final String EMAIL = "owner@corner-cafe.example";
    private static ServiceAPI.ServiceInterface api;

    @BeforeClass
    public static void startBackend() throws IOException {
        BackendServer server = BackendServer.start(Paths.get("stubs/backend/shop.json"), Paths.get("stubs/backend/images"));
        System.setProperty("melterio.backend", server.url);
        api = ServiceAPI.getServiceAPIClient(null);
    }

    @Test
    public void activatedDeviceGetsTheCatalogOnceItHasAnOutlet() throws IOException {
        // The login body is an untyped map; its token goes into every later call.
        Map<?, ?> login = (Map<?, ?>) api.accountVerification(EMAIL, "espresso").execute().body();
        assertEquals("1234", login.get("pin"));
        String token = (String) login.get("token");
        Map<?, ?> device = (Map<?, ?>) api.registerDevice(Map.of("account_id", "7", "email", EMAIL, "token", token)).execute().body();
        // Gson reads a JSON number in an untyped map as a Double, so uid is narrowed to long
        // before it becomes the did string, e.g. 9.0 becomes "9", not "9.0".
        String uid = String.valueOf(((Double) device.get("uid")).longValue());

        Map<String, String> sync = Map.of("accountid", "7", "email", EMAIL, "did", uid, "token", token);
        // Before an outlet is assigned, sync reports an error yet still lists the inventories to
        // choose from.
        ManualSync unassigned = api.manualSync(sync).execute().body();
        assertFalse(unassigned.error.isEmpty());
        assertEquals("Kiosk shelf", unassigned.getInventories().get(1).getName());

        // Assigns outlet 12 and inventory 22; the response is ignored, and the next sync shows the
        // effect.
        api.assignOutletInventory(Map.of("outlet_id", "12", "inventory_id", "22", "did", uid,
                "token", token, "account_id", "7", "device_name", "Till 1")).execute();
        ManualSync catalog = api.manualSync(sync).execute().body();
        assertEquals("", catalog.error);
        assertEquals("Corner Cafe Station Kiosk", catalog.outletName);
        assertEquals("Kiosk shelf", catalog.inventoryName);
        assertEquals(token, catalog.getToken());
        assertEquals(2, catalog.employees.get(0).id);
        assertEquals("1234", catalog.employees.get(0).pin);
        assertEquals("Croissant", catalog.categoryItems.get(1).items.get(0).item);
    }

    @Test
    public void passwordsGoInTheBodyNotTheUrl() {
        // request() builds the HTTP request without sending it, so only its URL is inspected.
        assertFalse(api.accountVerification(EMAIL, "espresso").request().url().toString().contains("espresso"));
        assertFalse(api.signUp(Map.of("email", EMAIL, "password", "espresso")).request().url().toString().contains("espresso"));
    }

    @Test
    public void refusalsComeAsAnErrorOrAnHttpFailure() throws IOException {
        // A wrong password and a reactivation both come back as a body carrying an "error" key.
        assertTrue(((Map<?, ?>) api.accountVerification(EMAIL, "latte").execute().body()).containsKey("error"));
        assertTrue(((Map<?, ?>) api.reActivate(7, EMAIL).execute().body()).containsKey("error"));

        // An unknown device is refused with HTTP 401 instead.
        Response<ManualSync> unknownDevice = api.manualSync(Map.of("accountid", "7", "email", EMAIL, "did", "1", "token", "x")).execute();
        assertEquals(401, unknownDevice.code());

        // A client built for an explicit base URL, not the melterio.backend one; an unknown
        // merchant token there is answered with 401.
        Response<Object> unknownMerchant = ServiceAPI.getServiceAPIClient("https://orders-api.example/latest/api/")
                .orderCashVoid("x", Map.of("id", "602")).execute();
        assertEquals(401, unknownMerchant.code());
    }
}

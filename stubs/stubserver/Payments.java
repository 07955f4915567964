package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.Store.User;

/**
 * Stands in for the billing services, which are not rebuilt: the payments API (a form POST to
 * https://pay.service.example/method, as lib/api/payments/PaymentStandardClient sends it:
 * payByCreditCard, payByCreditCardConfirm, payByPromoCode, payByPromoCodeConfirm) and the payment
 * page that v1 PaymentSelectActivity loads (https://musicapp.example/pay.php, with the Quadetia
 * session in the PHPSESSID cookie; it talks back through gspayments: links).
 * It answers unpaid: cards are declined and promo codes refused, unless a test's own call
 * (Store.acceptCards, Store.issuePromoCode) says otherwise. A payment it takes makes the session's
 * user a subscriber on the Quadetia side, in the same Store: 30 days for a month or a code, 365
 * for a year.
 * API replies are {"bSuccess":"1",...} or {"bSuccess":"0","error":[{"errorID","message"}]}, with
 * the error ids the app maps: GS-02 already a subscriber, CC-01 no first and last name, CC-04 no
 * address, CC-0003002 card refused, PC-01 no code, PC-02 invalid code, PC-03 code already
 * redeemed; GS-01 (no signed-in session) and CC-05 (no such payment) it shows as a message.
 */
public class Payments implements HttpHandler {

    private static final Pattern SESSION_COOKIE = Pattern.compile("(?:^|;)\\s*PHPSESSID=([^;]*)");

    private final Store store;

    Payments(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestURI().getPath().substring(1);
        final Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(JsonApi.readBytes(exchange.getRequestBody()), "ISO-8859-1").split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
            }
        }
        final String reply;
        try {
            synchronized (store) {
                store.log(method, new JSONObject(form));
                if (method.equals("pay.php")) {
                    final Matcher cookie = SESSION_COOKIE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
                    reply = page(user(cookie.find() ? cookie.group(1) : null), exchange.getRequestMethod().equals("POST") ? form : null);
                } else {
                    reply = call(method, form).toString();
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        StubServer.respond(exchange, 200, method.equals("pay.php") ? "text/html; charset=UTF-8" : "application/json",
                reply.getBytes("UTF-8"));
    }

    private User user(String sessionId) {
        final Store.Session session = store.sessions.get(sessionId);
        return session == null ? null : session.user;
    }

    private JSONObject call(String method, Map<String, String> p) throws JSONException {
        final User user = user(p.get("sessionID"));
        if (user == null) {
            return error("GS-01", "Please sign in first.");
        }
        final boolean extend = "1".equals(p.get("bExtend"));
        if (method.equals("payByCreditCard")) {
            final String[] refused = checkCard(user, p, extend);
            if (refused != null) {
                return error(refused[0], refused[1]);
            }
            final boolean year = "YEAR".equals(p.get("vipPackage"));
            final boolean wasSubscriber = user.subscriptionExpires > 0 && !user.premium();
            final String amount = year ? (wasSubscriber ? "60.00" : "90.00") : (wasSubscriber ? "6.00" : "9.00");
            return new JSONObject().put("bSuccess", "1").put("amount", amount).put("tax", "0.00").put("total", amount)
                    .put("bRecurring", "1".equals(p.get("recurring")) ? "true" : "false")
                    .put("token", expect(user, year ? 365 : 30, null))
                    .put("description", "Quadetia Anywhere, one " + (year ? "year" : "month"));
        } else if (method.equals("payByCreditCardConfirm") || method.equals("payByPromoCodeConfirm")) {
            final Object[] payment = store.payments.remove(p.get("token"));
            final String code = payment == null ? null : (String) payment[2];
            if (payment == null || payment[0] != user || (code != null) != method.equals("payByPromoCodeConfirm")) {
                return error("CC-05", "No such payment.");
            } else if (code == null && !store.cardsAccepted) {
                return error("CC-0003002", "The card was declined.");
            } else if (code != null && store.promoCodes.remove(code) == null) {
                return error("PC-03", "This code has already been redeemed.");
            }
            if (code != null) {
                store.redeemedCodes.add(code);
            }
            store.extendSubscription(user, (Integer) payment[1]);
            return new JSONObject().put("bSuccess", "1");
        } else if (method.equals("payByPromoCode")) {
            final String code = p.containsKey("code") ? p.get("code").trim() : "";
            if (code.length() == 0) {
                return error("PC-01", "Please enter a code.");
            } else if (user.premium() && !extend) {
                return error("GS-02", "This account already has a subscription.");
            } else if (store.redeemedCodes.contains(code)) {
                return error("PC-03", "This code has already been redeemed.");
            } else if (!store.promoCodes.containsKey(code)) {
                return error("PC-02", "This code is not valid.");
            }
            return new JSONObject().put("bSuccess", "1").put("token", expect(user, store.promoCodes.get(code), code));
        }
        return error("GS-00", "Unknown method " + method);
    }

    /** The refusal {error id, message} of a card form before any charge, or null when it is complete. */
    private static String[] checkCard(User user, Map<String, String> p, boolean extend) {
        if (user.premium() && !extend) {
            return new String[] {"GS-02", "This account already has a subscription."};
        } else if (String.valueOf(p.get("fName")).trim().split("\\s+").length < 2) {
            return new String[] {"CC-01", "Please enter a first and last name."};
        } else if (String.valueOf(p.get("address1")).trim().length() == 0) {
            return new String[] {"CC-04", "Please enter an address."};
        } else if (!String.valueOf(p.get("cardNumber")).matches("\\d{12,19}")
                || !String.valueOf(p.get("expMonth")).matches("0?[1-9]|1[0-2]")
                || !String.valueOf(p.get("expYear")).matches("\\d{2,4}")
                || !String.valueOf(p.get("secCode")).matches("\\d{3,4}")) {
            return new String[] {"CC-0003002", "The card information is not valid."};
        }
        return null;
    }

    /** A token for a payment that its confirm call completes. */
    private String expect(User user, int days, String code) {
        final String token = UUID.randomUUID().toString();
        store.payments.put(token, new Object[] {user, days, code});
        return token;
    }

    private static JSONObject error(String id, String message) throws JSONException {
        return new JSONObject().put("bSuccess", "0")
                .put("error", new JSONArray().put(new JSONObject().put("errorID", id).put("message", message)));
    }

    /**
     * The payment page: to a signed-in user a card form that posts back here and is charged at
     * once, then the subscribed status; else a sign-up link. Each page reports itself loaded and
     * has a close link.
     */
    private String page(User user, Map<String, String> posted) {
        final StringBuilder html = new StringBuilder("<html><body>"
                + "<script>location.href='gspayments:{\"type\":\"status\",\"status\":\"loaded\"}';</script>");
        if (user == null) {
            html.append("<p>Sign in or create an account to upgrade.</p>"
                    + "<a href='gspayments:{\"type\":\"action\",\"action\":\"signup\"}'>Sign up</a>");
        } else {
            final String[] refused = posted == null ? null
                    : !store.cardsAccepted ? new String[] {"CC-0003002", "The card was declined."} : null;
            final String[] incomplete = posted == null ? null : checkCard(user, posted, true);
            if (posted != null && incomplete == null && refused == null) {
                store.extendSubscription(user, "YEAR".equals(posted.get("vipPackage")) ? 365 : 30);
                html.append("<p>Payment successful.</p>"
                        + "<script>location.href='gspayments:{\"type\":\"status\",\"status\":\"subscribed\"}';</script>");
            } else {
                if (posted != null) {
                    html.append("<p>").append((incomplete != null ? incomplete : refused)[1]).append("</p>");
                }
                html.append("<p>Upgrade ").append(user.username).append("</p><form method='post' action='pay.php'>"
                        + "<input type='radio' name='vipPackage' value='MONTH' checked>Monthly"
                        + "<input type='radio' name='vipPackage' value='YEAR'>Yearly"
                        + "<input name='fName' placeholder='Name on card'><input name='cardNumber' placeholder='Card number'>"
                        + "<input name='expMonth' placeholder='MM'><input name='expYear' placeholder='YYYY'>"
                        + "<input name='secCode' placeholder='Security code'><input name='address1' placeholder='Address'>"
                        + "<input type='submit' value='Pay'></form>");
            }
        }
        return html.append("<a href='gspayments:{\"type\":\"action\",\"action\":\"close\"}'>Close</a></body></html>").toString();
    }
}

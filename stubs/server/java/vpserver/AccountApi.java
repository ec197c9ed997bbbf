/*
 * The replacement for the app's API server (stubs/server): account paths.
 * account/validateEncryptedAccount?email=&hashedPass= checks the credentials the app keeps
 * (the email and the hashedPass this server handed out at login, see Store.hashPass).
 * account/getVOWLoginCells (the login and registration forms as cells), authenticateExistingAccount
 * and createNewAccount (the app posts the typed CE_EMAIL and CC_PASSWORD; errors as "message"),
 * resendPassword ("msg"), getPasswordChangeCells and updatePassword (a new hashedPass).
 */
package vpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Registers the account paths on the ApiServer; each handler reads request parameters and returns
 * a JsonObject assembled with the helpers c, field and form. validateEncryptedAccount compares the
 * stored hashedPass with the one sent and throws a 401, while authenticateExistingAccount hashes
 * the typed email and password with Store.hashPass and answers a failure with "message".
 * Successful logins and createNewAccount end in login, which copies the account's keys and adds
 * its agent's photo URL. form gathers required keys into R and gives any segmented control cell
 * carrying TC the two account types. updatePassword needs a logged-in user and writes the new hash
 * onto that account.
 */
public class AccountApi {

    public static void register(ApiServer s) {
        final Store st = s.store;

        s.api("account/validateEncryptedAccount", r -> {
            JsonObject a = st.accountByEmail(r.param("email"));
            if (a == null || !Store.str(a, "hashedPass").equals(r.param("hashedPass"))) {
                throw ApiServer.ApiError.message(401, "Invalid email or password.");
            }
            return login(st, a);
        });

        s.api("account/getVOWLoginCells", r -> {
            JsonObject agent = st.agent(r.param("cd_Agent"));
            JsonObject o = new JsonObject();
            o.add("LOGINCELLS", form(new String[][] {{"CE_EMAIL", "Email"}, {"CC_PASSWORD", "Password"}},
                    c("C", "VPStatelessSegmentedControlCell", "V1", EXISTING, "TC", "1", "BA", "toggleAccountType:"),
                    field("CE_EMAIL", "Email", false), field("CC_PASSWORD", "Password", true),
                    c("C", "VPSingleButtonTableViewCell", "BT", "Sign In", "TC", "1", "FC", "#FFFFFF", "BA", "loginClicked:"),
                    c("C", "VPSingleButtonTableViewCell", "BT", "Email me my password", "BA", "passwordReminderClicked:"),
                    c("C", "VPSingleButtonTableViewCell", "BT", "Reset my password", "BA", "launchResetPassword:",
                            "TU", st.base + "/account/resetPassword"),
                    c("C", "VPSingleButtonTableViewCell", "BT", "Cancel", "BA", "done:")));
            JsonObject pick = c("C", "VPReadOnlyTextPickerCell", "PH1", "Choose your agent", "BA", "pickAgent:",
                    "V", agent == null ? "" : Store.str(agent, "A_FULLNAME"), "V1", agent == null ? "" : Store.str(agent, "A_CD_AGENT"));
            pick.add("KEYS", c("cd_Agent", "V1"));
            JsonObject name = c("C", "VPTwoValueEditTableViewCell", "PH1", "First Name", "PH2", "Last Name");
            name.add("KEYS", c("CC_FIRSTNAME", "V1", "CC_LASTNAME", "V2"));
            o.add("REGISTRATIONCELLS", form(new String[][] {{"CC_FIRSTNAME", "First Name"}, {"CC_LASTNAME", "Last Name"},
                    {"CE_EMAIL", "Email"}, {"CC_PASSWORD", "Password"}},
                    c("C", "VPStatelessSegmentedControlCell", "V1", NEW, "TC", "1", "BA", "toggleAccountType:"),
                    name,
                    field("CE_EMAIL", "Email", false), field("CC_PASSWORD", "Password", true), pick,
                    c("C", "VPSingleButtonTableViewCell", "BT", "Create Account", "TC", "1", "FC", "#FFFFFF", "BA", "loginClicked:"),
                    c("C", "VPSingleButtonTableViewCell", "BT", "Cancel", "BA", "done:")));
            return o;
        });

        s.api("account/authenticateExistingAccount", r -> {
            JsonObject a = st.accountByEmail(r.param("CE_EMAIL"));
            if (a == null || !Store.hashPass(r.param("CE_EMAIL"), r.param("CC_PASSWORD")).equals(Store.str(a, "hashedPass"))) {
                return c("message", "Invalid email or password.");
            }
            if (Store.str(a, "cd_Agent").isEmpty() && st.agent(r.param("cd_Agent")) != null) {
                a.addProperty("cd_Agent", r.param("cd_Agent"));
            }
            return login(st, a);
        });

        s.api("account/createNewAccount", r -> {
            String email = r.param("CE_EMAIL").trim();
            if (r.param("CC_FIRSTNAME").trim().isEmpty() || r.param("CC_LASTNAME").trim().isEmpty()) {
                return c("message", "Please enter your first and last name.");
            }
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return c("message", "Please enter a valid email address.");
            }
            if (st.accountByEmail(email) != null) {
                return c("message", "An account already exists for " + email + ". Please login with your password.");
            }
            String bad = passwordProblem(r.param("CC_PASSWORD"));
            if (bad != null) {
                return c("message", bad);
            }
            JsonObject a = c("email", email, "CC_FIRSTNAME", r.param("CC_FIRSTNAME").trim(), "CC_LASTNAME", r.param("CC_LASTNAME").trim(),
                    "cd_Agent", st.agent(r.param("cd_Agent")) == null ? "" : r.param("cd_Agent"));
            return login(st, st.addAccount(a, r.param("CC_PASSWORD")));
        });

        s.api("account/resendPassword", r -> {
            String email = r.param("CE_EMAIL").trim();
            return c("msg", st.accountByEmail(email) == null ? "No account was found for " + email + "."
                    : "Your password has been sent to " + email + ".");
        });

        s.api("account/getPasswordChangeCells", r -> {
            r.needUser();
            JsonObject o = new JsonObject();
            o.add("PASSWORDCELLS", form(new String[0][], field("CC_PASSWORD", "New password", true),
                    field("CC_PASSWORD2", "Repeat new password", true),
                    c("C", "VPSingleButtonTableViewCell", "BT", "Change Password", "TC", "1", "FC", "#FFFFFF", "BA", "changePassword:")));
            return o;
        });

        // POST CC_PASSWORD, CC_PASSWORD2, cd_Contact → {hashedPass} or {message}
        s.api("account/updatePassword", r -> {
            JsonObject a = r.needUser();
            String bad = passwordProblem(r.param("CC_PASSWORD"));
            if (bad != null || !r.param("CC_PASSWORD").equals(r.param("CC_PASSWORD2"))) {
                return c("message", bad != null ? bad : "Passwords do not match.");
            }
            a.addProperty("hashedPass", Store.hashPass(Store.str(a, "email"), r.param("CC_PASSWORD")));
            return c("hashedPass", Store.str(a, "hashedPass"));
        });
    }

    static final String NEW = "New Account";
    static final String EXISTING = "Existing Account";

    static String passwordProblem(String password) {
        return password.length() < 6 ? "Your password must have at least 6 characters." : null;
    }

    /** A JsonObject of key, value pairs. */
    static JsonObject c(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.addProperty(kv[i], kv[i + 1]);
        }
        return o;
    }

    static JsonObject field(String key, String hint, boolean secret) {
        JsonObject o = c("C", "VPSingleValueEditTableViewCell", "PH1", hint);
        if (secret) {
            o.addProperty("STE", "1");
        } else if (key.equals("CE_EMAIL")) {
            o.addProperty("KTA", 33);
        }
        o.add("KEYS", c(key, "V1"));
        return o;
    }

    /** {"R": {required key: label}, "CELLS": [...]}; a segmented cell gets the two account types. */
    static JsonObject form(String[][] required, JsonObject... cells) {
        JsonObject o = new JsonObject();
        JsonObject req = new JsonObject();
        for (String[] kv : required) {
            req.addProperty(kv[0], kv[1]);
        }
        o.add("R", req);
        JsonArray a = new JsonArray();
        for (JsonObject cell : cells) {
            if (cell.has("TC") && Store.str(cell, "C").equals("VPStatelessSegmentedControlCell")) {
                JsonArray sv = new JsonArray();
                sv.add(NEW);
                sv.add(EXISTING);
                cell.add("SV", sv);
            }
            a.add(cell);
        }
        o.add("CELLS", a);
        return o;
    }

    /** What the app stores after a login: cd_Contact, email, hashedPass, cd_Agent, agentPhoto, names. */
    public static JsonObject login(Store st, JsonObject a) {
        JsonObject o = new JsonObject();
        for (String k : new String[] {"cd_Contact", "email", "hashedPass", "cd_Agent", "CC_FIRSTNAME", "CC_LASTNAME"}) {
            o.addProperty(k, Store.str(a, k));
        }
        JsonObject agent = st.agent(Store.str(a, "cd_Agent"));
        o.addProperty("agentPhoto", agent == null ? "" : st.img(Store.str(agent, "PHOTO_COLOR")));
        return o;
    }
}

// Stand-in of the host platform API (kd.bos): the guest (anonymous visitor) session.
package kd.bos.session;

import java.util.UUID;

public class GuestUtiils {
    private static final String GUEST_SESSION_ID = "guest-" + UUID.randomUUID().toString().replace("-", "");

    /** The guest session id of this host process. */
    public static String getGuestUserSessionId() {
        return GUEST_SESSION_ID;
    }
}

// Stand-in of the host platform API (kd.bos): the audience of a pushed message.
package kd.bos.dataentity.message;

public enum PushMessageRange {
    /** every page under the given root page of the session */
    RootPage,
    /** only the given page */
    Page,
    /** every page of the session */
    Session
}

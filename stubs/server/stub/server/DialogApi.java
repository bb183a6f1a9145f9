package stub.server;

/** Stub-server calls of this module (see StubServer). */
class DialogApi {
    static void register(StubServer s) {
    }
}

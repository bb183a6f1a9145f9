package stub.server;

/** Stub-server calls of this module (see StubServer). */
class WordApi {
    static void register(StubServer s) {
    }
}

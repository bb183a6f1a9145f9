package stub.server;

/** Stub-server calls of this module (see StubServer). */
class SentenceApi {
    static void register(StubServer s) {
    }
}

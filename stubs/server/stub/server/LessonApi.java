package stub.server;

/** Stub-server calls of this module (see StubServer). */
class LessonApi {
    static void register(StubServer s) {
    }
}

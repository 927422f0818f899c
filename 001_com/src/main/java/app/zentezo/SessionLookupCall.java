package app.zentezo;

final class SessionLookupCall extends Dispatcher.CallHandler {
    SessionLookupCall() {
    }

    @Override
    public Object handle(int i, long j, String str, Object obj) {
        return SessionStore.getInstance(ContextHolder.getInstance().getContext()).lookup();
    }
}

package resto.front.compatibility;

import resto.replication.conversion.AbstractModelChangeAdapter;

/**
 * Пустышка: задаёт только идентификатор изменения, преобразований модели не выполняет.
 */
public class SendDefaultIikoNetSettingsStubAdapter extends AbstractModelChangeAdapter {

    public static final String CHANGESET_ID = "SendDefaultIikoNetSettings";

    /**
     * Only this id is supplied; all conversion behaviour is inherited from
     * AbstractModelChangeAdapter.
     */
    @Override
    public String getChangeId() {
        return CHANGESET_ID;
    }
}

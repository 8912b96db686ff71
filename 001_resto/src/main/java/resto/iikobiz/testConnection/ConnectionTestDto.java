package resto.iikobiz.testConnection;

import com.google.common.collect.Lists;

import java.util.ArrayList;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

/**
 * Результаты тестов подключения к корпорации iiko.biz crm <br/>
 *
 * Содержит набор результатов тестов подключения
 * {@link ConnectionTest}
 */
@DataClass
public class ConnectionTestDto {
    /**
     * Набор результатов тестов подключения для заданного crmId
     *
     * {@link ConnectionTest}
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ArrayList<ConnectionTest> connectionTests = Lists.newArrayList();
    /**
     * Параметр-идентификатор iiko.biz crm
     */
    @Nullable
    private String crmId;

    public ConnectionTestDto() {
    }

    /**
     * crmId may stay null; the no-argument constructor leaves it so.
     */
    public ConnectionTestDto(@Nullable String crmId) {
        this.crmId = crmId;
    }

    @org.jetbrains.annotations.NotNull
    public ArrayList<ConnectionTest> getTests() {
        // Returns the stored list itself, so results are added to this DTO by adding to the
        // returned list.
        return connectionTests;
    }

    @Nullable
    public String getCrmId() {
        return crmId;
    }
}

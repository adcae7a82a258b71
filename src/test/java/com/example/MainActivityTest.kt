/*
 * End-to-end UI tests that launch MainActivity under Robolectric and walk each screen through its
 * test tags: sign-in, home transactions, planned recurring payments, budgets, goals, accounts and
 * profile. Each test starts from freshInstall and, apart from the sign-in tests, enters as a
 * guest. The helpers click through semantics actions and wait by polling the semantics tree,
 * because saves reach the screen only after asynchronous writes.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NoAccountCredentialManager::class])
class MainActivityTest {
    /**
     * Runs before the rule property is initialised, since Kotlin keeps declaration order, so the
     * activity starts on an empty database with nobody signed in.
     */
    init { freshInstall() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Searches the unmerged tree, so tags set on children of merged nodes are found.
     */
    private fun tag(t: String) = rule.onNodeWithTag(t, useUnmergedTree = true)
    /**
     * Scrolling is attempted but a failure is ignored, since performScrollTo throws for nodes
     * outside a scrollable container. The click then calls the OnClick action directly, with no
     * touch injected.
     */
    private fun click(t: String) = tag(t).apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Replaces the whole text of the field rather than appending to it.
     */
    private fun type(t: String, text: String) = tag(t).performTextReplacement(text)
    /**
     * Waits up to 10 seconds for at least one node with the tag, or for exactly count of them; a
     * count of 0 waits for the last one to disappear.
     */
    private fun await(t: String, count: Int? = null) = rule.waitUntil(10_000) {
        rule.onAllNodesWithTag(t, true).fetchSemanticsNodes().size.let { if (count == null) it > 0 else it == count }
    }
    private fun awaitText(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Only a clickable node with that text inside a dialog matches, so a screen label with the
     * same word is not clicked.
     */
    private fun dialogButton(text: String) = rule.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)

    private fun asGuest(tab: String) {
        click("btn_guest")
        await("nav_home")
        click(tab)
    }

    @Test
    fun startShowsSignIn() {
        rule.waitForIdle()
        println(rule.onRoot().printToString(maxDepth = 20))
        tag("input_email").assertIsDisplayed()
        tag("btn_guest").assertIsDisplayed()
    }

    @Test
    fun signInRefusesGoogleWithoutPlayAndWrongPasswordThenLogsOut() {
        click("btn_google")
        // The Google attempt fails because NoAccountCredentialManager reports no credential.
        awaitText("Error con Google: No hay cuentas de Google")
        type("input_email", "eva@example.com")
        type("input_password", "secreto1")
        click("btn_register")
        await("nav_home")
        click("nav_profile")
        tag("user_label").assertTextContains("eva@example.com", substring = true)
        click("btn_logout")
        await("input_email")
        type("input_email", "eva@example.com")
        type("input_password", "mala-clave")
        click("btn_login")
        awaitText("Error de login:")
        type("input_password", "secreto1")
        click("btn_login")
        await("nav_home")
    }

    @Test
    fun homeAddsEditsAndDeletesATransaction() {
        asGuest("nav_home")
        click("fab_add_transaction")
        // An amount with a comma and no title is rejected with form_error; once a title is added,
        // the same 3,5 is saved and shown as 3.50.
        type("input_amount", "3,5")
        click("btn_save_transaction")
        tag("form_error").assertExists()
        type("input_title", "Cafe")
        click("btn_save_transaction")
        await("transaction_row", 1)
        tag("net_balance").assertTextContains("-3.50", substring = true)
        click("btn_toggle_privacy")
        // The privacy toggle masks the whole balance.
        tag("net_balance").assertTextEquals("••••")

        // A real click on the row opens it for editing; deleting it later asks for confirmation in
        // a dialog.
        tag("transaction_row").performScrollTo().performClick()
        type("input_title", "Te")
        click("btn_save_transaction")
        awaitText("Te")
        tag("transaction_row").performScrollTo().performClick()
        click("btn_delete_transaction")
        dialogButton("Eliminar")
        await("transaction_row", 0)
    }

    @Test
    fun plannedRecurringIsAccreditedThenDeletedWithScope() {
        asGuest("nav_planned")
        click("fab_add_planned_recurring")
        type("input_title", "Renta")
        type("input_amount", "500")
        click("switch_paid")
        click("switch_recurring")
        click("btn_save_transaction")
        await("occurrence_row")
        // Accrediting the first listed occurrence leaves exactly one row in the home list.
        rule.onAllNodesWithTag("btn_accredit", true)[0].performScrollTo().performClick()
        dialogButton("Acreditar")
        click("nav_home")
        await("transaction_row", 1)

        click("nav_planned")
        rule.onNodeWithText("Reglas Recurrentes", substring = true).performClick()
        // Deleting the rule with scope ALL also removes that row, so home ends empty.
        click("btn_delete_rule")
        click("scope_ALL")
        click("nav_home")
        await("transaction_row", 0)
    }

    @Test
    fun budgetsAddEditDelete() {
        asGuest("nav_budgets")
        rule.onNodeWithContentDescription("Añadir Presupuesto").performClick()
        type("input_amount", "abc")
        click("btn_save")
        tag("form_error").assertIsDisplayed()
        // After the rejected amount, a category is picked before a valid amount is saved.
        click("category_Salud")
        type("input_amount", "120")
        click("btn_save")
        await("budget_row", 1)
        rule.onNodeWithContentDescription("Editar presupuesto").performClick()
        type("input_amount", "150")
        click("btn_save")
        awaitText("150.00")
        rule.onNodeWithContentDescription("Editar presupuesto").performClick()
        click("btn_delete")
        dialogButton("Eliminar")
        await("budget_row", 0)
    }

    @Test
    fun goalsAddDepositFromAccountAndDelete() {
        asGuest("nav_accounts")
        click("fab_add_account")
        type("input_name", "Banco")
        type("input_amount", "1000")
        click("btn_save")
        await("account_row", 1)
        click("nav_goals")
        click("fab_add_goal")
        type("input_name", "Viaje")
        type("input_target", "500")
        click("btn_save")
        await("goal_row", 1)
        click("btn_deposit")
        type("input_amount", "50")
        // Funding from Banco moves 50 out of it, so the goal shows 50.00 and the account 950.00.
        click("source_Banco")
        click("btn_save")
        awaitText("50.00")
        click("nav_accounts")
        awaitText("950.00")
        click("nav_goals")
        rule.onNodeWithContentDescription("Editar meta").performClick()
        click("btn_delete")
        dialogButton("Eliminar")
        await("goal_row", 0)
    }

    @Test
    fun accountsAddCreditCardRenameAndDelete() {
        asGuest("nav_accounts")
        click("fab_add_account")
        type("input_name", "Visa")
        // The tag of the type option carries the type's display name.
        click("account_type_Tarjeta de crédito")
        type("input_amount", "800")
        type("input_credit_limit", "1000")
        click("btn_save")
        await("account_row", 1)
        awaitText("Línea de Crédito")
        rule.onNodeWithContentDescription("Editar cuenta").performClick()
        type("input_name", "Visa Oro")
        click("btn_save")
        awaitText("Visa Oro")
        rule.onNodeWithContentDescription("Editar cuenta").performClick()
        click("btn_delete")
        dialogButton("Eliminar")
        await("account_row", 0)
    }

    @Test
    fun profileRunsAiAnalysisAndSetsCurrency() {
        asGuest("nav_profile")
        click("currency_€")
        // ai_result appears once the analysis reply arrives, and the currency chosen just before
        // then shows on the home balance.
        click("btn_ai")
        await("ai_result")
        click("nav_home")
        tag("net_balance").assertTextContains("€", substring = true)
    }
}

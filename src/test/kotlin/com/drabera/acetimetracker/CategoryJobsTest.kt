/*
 * Compose UI tests drive CategoriesActivity under Robolectric with native graphics, signed in to
 * the test account before each test. The start list they rely on holds Design, Development,
 * Documentation and Testing. `open` launches the activity and waits for its list. `field` finds an
 * editable box by its label, `save` clicks Save and expects a given error, and `names` reads card
 * order from the delete buttons. `stored` reads categories back through a separate
 * CategoryRepository to check what was persisted. A last test calls CategoryValidation directly to
 * pin down each name and goal rule.
 */
package com.drabera.acetimetracker

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.drabera.acetimetracker.data.model.Category
import com.drabera.acetimetracker.data.repository.AuthRepository
import com.drabera.acetimetracker.data.repository.CategoryRepository
import com.drabera.acetimetracker.ui.activity.CategoriesActivity
import com.drabera.acetimetracker.ui.viewmodel.CategoryValidation
import com.drabera.acetimetracker.util.Resource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Wider than 320dp, a text field in a dialog never idles (robolectric/robolectric#8460).
@Config(qualifiers = "w320dp-h891dp-xhdpi")
class CategoryJobsTest {
    /**
     * An empty rule owns no activity; each test launches its own activity through Robolectric and
     * the rule finds that activity's Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The callback is ignored; like the view model test, the tests rely on the session being in
     * place once the call returns.
     */
    @Before
    fun signIn() = AuthRepository().loginTestAccount { }

    /**
     * setup() takes the activity through create, start and resume. Waiting for "Development" makes
     * sure the stored list is shown before any click.
     */
    private fun open() = Robolectric.buildActivity(CategoriesActivity::class.java).setup().also {
        compose.waitText("Development")
    }

    /**
     * Requiring a set-text action keeps a label such as "Name" from also matching plain text on
     * screen; onNode fails if more than one node matches.
     */
    private fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasText(label) and hasSetTextAction())

    /** Category names top to bottom, read from the cards' delete buttons. */
    private fun names() = compose.onAllNodesWithContentDescription("Delete ", substring = true).fetchSemanticsNodes()
        .sortedBy { it.boundsInRoot.top }
        .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.ContentDescription].single().removePrefix("Delete ") }

    /**
     * The error is checked while the dialog is still open, since a failed save keeps it on screen.
     */
    private fun save(expectedError: String) {
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText(expectedError).assertExists()
    }

    @Test
    fun userAddsEditsAndDeletesCategoriesAndSeesEachError() {
        val activity = open().get()
        compose.onNodeWithText("Add category").performClick()
        save("Please enter a category name")
        field("Name").performTextInput(" design ")
        // " design " is trimmed and compared without case against the existing "Design". The
        // message quotes the trimmed input in the case typed.
        save("A category named 'design' already exists")
        field("Name").performTextReplacement("Reading")
        field("Description").performTextInput("Novels")
        field("Goal (hours)").performTextInput("abc")
        save("Enter valid, non-negative hours or leave the field empty.")
        field("Goal (hours)").performTextReplacement("6")
        field("Min hours").performTextInput("1")
        field("Max hours").performTextInput("5")
        // A goal of 6 lies outside the 1 to 5 range, so this check only runs once every field
        // parses.
        save("Goal must be within the minimum and maximum")
        field("Goal (hours)").performTextReplacement("3")
        // Clicks the fourth child (index 3) of the row holding the selected swatch. That choice is
        // stored as "#10B981" below.
        compose.onNodeWithContentDescription("Selected colour").onParent().onChildAt(3).performClick()
        compose.onNodeWithText("Save").performClick()
        // The list stays alphabetical, so "Reading" lands between "Documentation" and "Testing".
        // The wait allows up to five seconds.
        compose.waitUntil(5_000) { names() == listOf("Design", "Development", "Documentation", "Reading", "Testing") }
        compose.onNodeWithText("New category").assertDoesNotExist()
        assertEquals("Category added successfully!", ShadowToast.getTextOfLatestToast())
        val reading = stored("Reading")
        // The document id is taken from the stored record itself, because it is generated on save.
        // The other values are the min 1, max 5 and goal 3 typed above.
        assertEquals(Category(reading.documentId, "Reading", "Novels", 1f, 5f, 3f, "#10B981"), reading)
        screenshot(activity, "categories")

        // Clicking a card's name opens the edit dialog filled with that category.
        compose.onNodeWithText("Reading").performClick()
        field("Name").performTextReplacement("Testing")
        // Editing runs the same duplicate check against the other categories.
        save("A category named 'Testing' already exists")
        field("Name").performTextReplacement("Poetry")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(5_000) { names() == listOf("Design", "Development", "Documentation", "Poetry", "Testing") }
        compose.onNodeWithText("Edit category").assertDoesNotExist()
        // Renaming keeps the description entered when the category was added.
        assertEquals("Novels", stored("Poetry").description)

        compose.onNodeWithContentDescription("Delete Design").performClick()
        compose.onNodeWithText("Delete category?").assertExists()
        // Cancel closes the confirmation without deleting; the card is still there.
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Design").assertExists()
        compose.onNodeWithContentDescription("Delete Design").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil(5_000) { names() == listOf("Development", "Documentation", "Poetry", "Testing") }
    }

    @Test
    fun favouriteMovesToTheTopAndStaysThereOnReopening() {
        val first = open()
        compose.onNodeWithContentDescription("Add Testing to favourites").performClick()
        compose.waitForIdle()
        // The favourite goes first, and the rest keep their alphabetical order.
        assertEquals(listOf("Testing", "Design", "Development", "Documentation"), names())
        // The first activity is fully destroyed before a second one opens, so the order seen next
        // is rebuilt from what was saved.
        first.pause().stop().destroy()
        open()
        assertEquals(listOf("Testing", "Design", "Development", "Documentation"), names())
        compose.onNodeWithContentDescription("Remove Testing from favourites").performClick()
        // Removing the favourite flips the button's description back to the add form.
        compose.onNodeWithContentDescription("Add Testing to favourites").assertExists()
    }

    @Test
    fun validationRejectsBadNamesAndGoals() {
        // The stored name " Reading " has spaces, so the checks below show that both sides are
        // trimmed before comparing.
        val existing = listOf(Category("a", " Reading "), Category("b", "Gym"))
        fun err(c: Category) = CategoryValidation.error(c, existing)
        assertEquals("Please enter a category name", err(Category(name = "   ")))
        // A new category (no id) named " reading" clashes with " Reading ". The message quotes the
        // trimmed input, not the stored name.
        assertEquals("A category named 'reading' already exists", err(Category(name = " reading")))
        // Same id "a": renaming a category to another case of its own name is not a clash.
        assertNull(err(Category("a", "READING")))
        // Category "a" renamed to "Gym" clashes with category "b".
        assertEquals("A category named 'Gym' already exists", err(Category("a", "Gym")))
        val bad = "Goals must be finite, non-negative hours"
        // Negative, NaN and infinite values are each rejected, whichever of goal, minimum or
        // maximum holds them.
        assertEquals(bad, err(Category(name = "X", goal = -1f)))
        assertEquals(bad, err(Category(name = "X", minGoal = Float.NaN)))
        assertEquals(bad, err(Category(name = "X", maxGoal = Float.POSITIVE_INFINITY)))
        assertEquals("Minimum goal can't be more than the maximum", err(Category(name = "X", minGoal = 5f, maxGoal = 3f)))
        val outside = "Goal must be within the minimum and maximum"
        // A goal below a set minimum, or above a set maximum, fails even when the other bound is
        // null.
        assertEquals(outside, err(Category(name = "X", goal = 2f, minGoal = 3f)))
        assertEquals(outside, err(Category(name = "X", goal = 4f, maxGoal = 3f)))
        // The range is inclusive: goal, minimum and maximum may all be equal.
        assertNull(err(Category(name = "X", goal = 3f, minGoal = 3f, maxGoal = 3f)))
        // A lone minimum with no goal or maximum passes, since there is nothing to range-check.
        assertNull(err(Category(name = "X", minGoal = 5f)))
        assertNull(err(Category(name = "X")))

        val input = "Enter valid, non-negative hours or leave the field empty."
        // Blank, whitespace-only, decimal and zero inputs all pass.
        assertNull(CategoryValidation.goalInputError("", " ", "2.5", "0"))
        // Each bad string is checked next to a valid "2", and the failing string is the assertion
        // message. "1,5" fails because a comma is not accepted as a decimal point.
        listOf("abc", "-1", "NaN", "Infinity", "1,5").forEach { assertEquals(it, input, CategoryValidation.goalInputError("2", it)) }
    }

    private fun stored(name: String): Category {
        var result: Resource<List<Category>>? = null
        // Only the first state that is not Loading is kept.
        CategoryRepository().fetchCategories(AuthRepository.TEST_USER_ID) { if (it !is Resource.Loading) result = it }
        compose.waitUntil(5_000) { idle(); result != null }
        // Throws if the fetch ended in Error, or if the name is missing or appears more than once.
        return (result as Resource.Success).data.single { it.name == name }
    }
}

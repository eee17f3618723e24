/*
 * Supplies the user's categories, timesheet entries and chart totals, each held in its own
 * LiveData Resource. Every load reads the current user id and posts an Error immediately when it
 * is empty. Otherwise it forwards the repository callback's result unchanged, with no
 * transformation here.
 */
package com.drabera.acetimetracker.ui.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.drabera.acetimetracker.data.model.Category
import com.drabera.acetimetracker.data.model.TimesheetEntry
import com.drabera.acetimetracker.data.repository.AuthRepository
import com.drabera.acetimetracker.data.repository.CategoryRepository
import com.drabera.acetimetracker.data.repository.TimesheetRepository
import com.drabera.acetimetracker.util.Resource

class ProgressViewModel(
    private val timesheetRepository: TimesheetRepository = TimesheetRepository(),
    private val categoryRepository: CategoryRepository = CategoryRepository(),
    private val authRepository: AuthRepository = AuthRepository()
) : ViewModel() {

    private val _categoriesState = MutableLiveData<Resource<List<Category>>>()
    val categoriesState: LiveData<Resource<List<Category>>> = _categoriesState

    private val _timesheetsState = MutableLiveData<Resource<List<TimesheetEntry>>>()
    val timesheetsState: LiveData<Resource<List<TimesheetEntry>>> = _timesheetsState

    /**
     * Keys and Float values come straight from the repository's chart data. Nothing is summed or
     * sorted in this class.
     */
    private val _chartDataState = MutableLiveData<Resource<Map<String, Float>>>()
    val chartDataState: LiveData<Resource<Map<String, Float>>> = _chartDataState

    fun loadCategories() {
        val userId = authRepository.getCurrentUserId()
        if (userId.isEmpty()) {
            _categoriesState.value = Resource.Error("User not authenticated")
            return
        }

        // Repository callbacks assign LiveData.value directly, so they must arrive on the main
        // thread.
        categoryRepository.fetchCategories(userId) { result ->
            _categoriesState.value = result
        }
    }

    fun loadTimesheets() {
        val userId = authRepository.getCurrentUserId()
        if (userId.isEmpty()) {
            _timesheetsState.value = Resource.Error("User not authenticated")
            return
        }

        timesheetRepository.fetchTimesheets(userId) { result ->
            _timesheetsState.value = result
        }
    }

    /**
     * This shares timesheetsState with loadTimesheets, so the list shows whichever callback posted
     * last. Unlike profile photo uploads, there is no request counter to drop older results.
     */
    fun filterByCategory(category: String) {
        val userId = authRepository.getCurrentUserId()
        if (userId.isEmpty()) {
            _timesheetsState.value = Resource.Error("User not authenticated")
            return
        }

        timesheetRepository.fetchTimesheetsByCategory(userId, category) { result ->
            _timesheetsState.value = result
        }
    }

    fun loadChartData() {
        val userId = authRepository.getCurrentUserId()
        if (userId.isEmpty()) {
            _chartDataState.value = Resource.Error("User not authenticated")
            return
        }
        // Both the Error branch and the repository result land in chartDataState, so observers see
        // either outcome on this one stream.
        timesheetRepository.fetchChartData(userId) { result ->
            _chartDataState.value = result
        }
    }
}

/*
 * Checks CPF (11 digits) and CNPJ (14 digits) numbers by recomputing their two modulo-11 check
 * digits from fixed weight lists.
 */
package com.quamevan.authnossa.util

object DocumentUtil {

    fun isValidCpf(cpf: String) = isValid(cpf, 11, listOf(10, 9, 8, 7, 6, 5, 4, 3, 2))

    fun isValidCNPJ(cnpj: String) = isValid(cnpj, 14, listOf(5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2))

    /**
     * Confere os dois dígitos verificadores; o segundo usa os pesos do primeiro com mais um à frente
     */
    private fun isValid(document: String, size: Int, weights: List<Int>): Boolean {
        // Strings of one repeated digit are rejected first because they would otherwise pass; for
        // example, eleven 1s give both check digits as 1.
        if (document.length != size || !document.all { it.isDigit() } || document.all { it == document[0] }) return false
        val digits = document.map { it - '0' }
        val first = checkDigit(digits, weights)
        val second = checkDigit(digits, listOf(weights[0] + 1) + weights)
        return digits[size - 2] == first && digits[size - 1] == second
    }

    private fun checkDigit(digits: List<Int>, weights: List<Int>): Int {
        val rest = weights.indices.sumOf { digits[it] * weights[it] } % 11
        // For example, a weighted sum of 162 leaves 8 and gives 3; a rest of 0 or 1 gives 0, so
        // the result is always one digit.
        return if (rest < 2) 0 else 11 - rest
    }
}

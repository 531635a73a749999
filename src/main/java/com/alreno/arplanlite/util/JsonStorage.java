package com.alreno.arplanlite.util;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alreno.arplanlite.archive.structures.SavedData;

/**
 * Класс для работы с json файлами.
 */
public class JsonStorage {
    /**
     * Загрузка данных из json.
     * @param path путь к файлу.
     * @param savedDataClass тип json.
     * @return набор считаных из файла данных.
     */
    public static Object loadJson(String path, Class savedDataClass) {
        // The caller casts the result to savedDataClass. Gson returns null when the text is null.
        String str = TextFiles.readTextFile(path, true);
        Gson gson = new Gson();
        return gson.fromJson(str, savedDataClass);
    }

    /**
     * Сохранение данных в json.
     * @param activity вызываемая активити.
     * @param jsonPath путь к файлу.
     * @param savedData данные для записи.
     * @param savedDataClass тип json.
     */
    public static void saveJson(Activity activity, String jsonPath, SavedData savedData, Class savedDataClass ){
        Gson gson = new GsonBuilder().create();
        // Passing savedDataClass makes Gson serialize by that declared type rather than by the
        // object's runtime class.
        String json = gson.toJson(savedData,savedDataClass);

        TextFiles.writeTextFile(jsonPath, json);
    }

    /**
     * Сохранение данных в json.
     * @param jsonPath путь к файлу.
     * @param savedData данные для записи.
     * @param savedDataClass тип json.
     */
    public static void saveJsonToFile(String jsonPath, SavedData savedData, Class savedDataClass ){
        Gson gson = new GsonBuilder().create();
        // Writes the same text as saveJson but needs no Activity.
        String json = gson.toJson(savedData,savedDataClass);

        TextFiles.writeTextFile(jsonPath, json);
    }


}
